package com.fenverel.dialogue.models;

import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Seed rows are kept here as literal SQL text and grouped into numbered getInitialData methods,
 * each returning its own list of statements. Each initializer entry adds bytecode to its method,
 * and a single Java method's bytecode is capped at 64 KB. A very long array therefore stops
 * compiling, which is a reason to keep each method's array moderate in size. The table name is
 * double-quoted as an SQL identifier, written as \" inside the Java string.
 */
public class DialogueDatabase extends SQLiteOpenHelper {

    /**
     * Returns the ArticleAuthors insert statements whose first value runs from 138 to 268 without
     * gaps. That is 131 statements plus one trailing empty string, so the list has 132 entries. In
     * every row the first two values are equal. The third value repeats over runs of rows. The
     * statements are listed in ascending order of the first value, and getInitialData4 picks up at
     * 269, so the two ranges must stay disjoint and adjacent. If a row is added here, the next
     * method's range has to move with it, or the same first value would appear twice across the
     * lists.
     */
    private ArrayList<String> getInitialData3() {
        // hold all the creation queries to rebuild/add data
        String[] query =  {
            "INSERT INTO \"ArticleAuthors\" VALUES(138,138,52);",
            "INSERT INTO \"ArticleAuthors\" VALUES(139,139,52);",
            "INSERT INTO \"ArticleAuthors\" VALUES(140,140,52);",
            "INSERT INTO \"ArticleAuthors\" VALUES(141,141,53);",
            "INSERT INTO \"ArticleAuthors\" VALUES(142,142,54);",
            "INSERT INTO \"ArticleAuthors\" VALUES(143,143,55);",
            "INSERT INTO \"ArticleAuthors\" VALUES(144,144,56);",
            "INSERT INTO \"ArticleAuthors\" VALUES(145,145,45);",
            "INSERT INTO \"ArticleAuthors\" VALUES(146,146,45);",
            "INSERT INTO \"ArticleAuthors\" VALUES(147,147,45);",
            "INSERT INTO \"ArticleAuthors\" VALUES(148,148,45);",
            "INSERT INTO \"ArticleAuthors\" VALUES(149,149,45);",
            "INSERT INTO \"ArticleAuthors\" VALUES(150,150,45);",
            "INSERT INTO \"ArticleAuthors\" VALUES(151,151,45);",
            "INSERT INTO \"ArticleAuthors\" VALUES(152,152,45);",
            "INSERT INTO \"ArticleAuthors\" VALUES(153,153,57);",
            "INSERT INTO \"ArticleAuthors\" VALUES(154,154,57);",
            "INSERT INTO \"ArticleAuthors\" VALUES(155,155,57);",
            "INSERT INTO \"ArticleAuthors\" VALUES(156,156,57);",
            "INSERT INTO \"ArticleAuthors\" VALUES(157,157,58);",
            "INSERT INTO \"ArticleAuthors\" VALUES(158,158,58);",
            "INSERT INTO \"ArticleAuthors\" VALUES(159,159,58);",
            "INSERT INTO \"ArticleAuthors\" VALUES(160,160,58);",
            "INSERT INTO \"ArticleAuthors\" VALUES(161,161,59);",
            "INSERT INTO \"ArticleAuthors\" VALUES(162,162,59);",
            "INSERT INTO \"ArticleAuthors\" VALUES(163,163,59);",
            "INSERT INTO \"ArticleAuthors\" VALUES(164,164,59);",
            "INSERT INTO \"ArticleAuthors\" VALUES(165,165,60);",
            "INSERT INTO \"ArticleAuthors\" VALUES(166,166,60);",
            "INSERT INTO \"ArticleAuthors\" VALUES(167,167,60);",
            "INSERT INTO \"ArticleAuthors\" VALUES(168,168,60);",
            "INSERT INTO \"ArticleAuthors\" VALUES(169,169,61);",
            "INSERT INTO \"ArticleAuthors\" VALUES(170,170,61);",
            "INSERT INTO \"ArticleAuthors\" VALUES(171,171,61);",
            "INSERT INTO \"ArticleAuthors\" VALUES(172,172,61);",
            "INSERT INTO \"ArticleAuthors\" VALUES(173,173,62);",
            "INSERT INTO \"ArticleAuthors\" VALUES(174,174,62);",
            "INSERT INTO \"ArticleAuthors\" VALUES(175,175,62);",
            "INSERT INTO \"ArticleAuthors\" VALUES(176,176,62);",
            "INSERT INTO \"ArticleAuthors\" VALUES(177,177,63);",
            "INSERT INTO \"ArticleAuthors\" VALUES(178,178,64);",
            "INSERT INTO \"ArticleAuthors\" VALUES(179,179,63);",
            "INSERT INTO \"ArticleAuthors\" VALUES(180,180,63);",
            "INSERT INTO \"ArticleAuthors\" VALUES(181,181,65);",
            "INSERT INTO \"ArticleAuthors\" VALUES(182,182,65);",
            "INSERT INTO \"ArticleAuthors\" VALUES(183,183,65);",
            "INSERT INTO \"ArticleAuthors\" VALUES(184,184,65);",
            "INSERT INTO \"ArticleAuthors\" VALUES(185,185,66);",
            "INSERT INTO \"ArticleAuthors\" VALUES(186,186,66);",
            "INSERT INTO \"ArticleAuthors\" VALUES(187,187,66);",
            "INSERT INTO \"ArticleAuthors\" VALUES(188,188,66);",
            "INSERT INTO \"ArticleAuthors\" VALUES(189,189,67);",
            "INSERT INTO \"ArticleAuthors\" VALUES(190,190,67);",
            "INSERT INTO \"ArticleAuthors\" VALUES(191,191,67);",
            "INSERT INTO \"ArticleAuthors\" VALUES(192,192,67);",
            "INSERT INTO \"ArticleAuthors\" VALUES(193,193,48);",
            "INSERT INTO \"ArticleAuthors\" VALUES(194,194,48);",
            "INSERT INTO \"ArticleAuthors\" VALUES(195,195,48);",
            "INSERT INTO \"ArticleAuthors\" VALUES(196,196,48);",
            "INSERT INTO \"ArticleAuthors\" VALUES(197,197,68);",
            "INSERT INTO \"ArticleAuthors\" VALUES(198,198,68);",
            "INSERT INTO \"ArticleAuthors\" VALUES(199,199,68);",
            "INSERT INTO \"ArticleAuthors\" VALUES(200,200,68);",
            "INSERT INTO \"ArticleAuthors\" VALUES(201,201,69);",
            "INSERT INTO \"ArticleAuthors\" VALUES(202,202,69);",
            "INSERT INTO \"ArticleAuthors\" VALUES(203,203,69);",
            "INSERT INTO \"ArticleAuthors\" VALUES(204,204,69);",
            "INSERT INTO \"ArticleAuthors\" VALUES(205,205,70);",
            "INSERT INTO \"ArticleAuthors\" VALUES(206,206,70);",
            "INSERT INTO \"ArticleAuthors\" VALUES(207,207,70);",
            "INSERT INTO \"ArticleAuthors\" VALUES(208,208,70);",
            "INSERT INTO \"ArticleAuthors\" VALUES(209,209,71);",
            "INSERT INTO \"ArticleAuthors\" VALUES(210,210,71);",
            "INSERT INTO \"ArticleAuthors\" VALUES(211,211,71);",
            "INSERT INTO \"ArticleAuthors\" VALUES(212,212,71);",
            "INSERT INTO \"ArticleAuthors\" VALUES(213,213,72);",
            "INSERT INTO \"ArticleAuthors\" VALUES(214,214,72);",
            "INSERT INTO \"ArticleAuthors\" VALUES(215,215,72);",
            "INSERT INTO \"ArticleAuthors\" VALUES(216,216,72);",
            "INSERT INTO \"ArticleAuthors\" VALUES(217,217,73);",
            "INSERT INTO \"ArticleAuthors\" VALUES(218,218,73);",
            "INSERT INTO \"ArticleAuthors\" VALUES(219,219,73);",
            "INSERT INTO \"ArticleAuthors\" VALUES(220,220,73);",
            "INSERT INTO \"ArticleAuthors\" VALUES(221,221,45);",
            "INSERT INTO \"ArticleAuthors\" VALUES(222,222,45);",
            "INSERT INTO \"ArticleAuthors\" VALUES(223,223,45);",
            "INSERT INTO \"ArticleAuthors\" VALUES(224,224,45);",
            "INSERT INTO \"ArticleAuthors\" VALUES(225,225,74);",
            "INSERT INTO \"ArticleAuthors\" VALUES(226,226,74);",
            "INSERT INTO \"ArticleAuthors\" VALUES(227,227,74);",
            "INSERT INTO \"ArticleAuthors\" VALUES(228,228,74);",
            "INSERT INTO \"ArticleAuthors\" VALUES(229,229,75);",
            "INSERT INTO \"ArticleAuthors\" VALUES(230,230,75);",
            "INSERT INTO \"ArticleAuthors\" VALUES(231,231,75);",
            "INSERT INTO \"ArticleAuthors\" VALUES(232,232,75);",
            "INSERT INTO \"ArticleAuthors\" VALUES(233,233,76);",
            "INSERT INTO \"ArticleAuthors\" VALUES(234,234,77);",
            "INSERT INTO \"ArticleAuthors\" VALUES(235,235,77);",
            "INSERT INTO \"ArticleAuthors\" VALUES(236,236,78);",
            "INSERT INTO \"ArticleAuthors\" VALUES(237,237,79);",
            "INSERT INTO \"ArticleAuthors\" VALUES(238,238,79);",
            "INSERT INTO \"ArticleAuthors\" VALUES(239,239,79);",
            "INSERT INTO \"ArticleAuthors\" VALUES(240,240,79);",
            "INSERT INTO \"ArticleAuthors\" VALUES(241,241,80);",
            "INSERT INTO \"ArticleAuthors\" VALUES(242,242,81);",
            "INSERT INTO \"ArticleAuthors\" VALUES(243,243,82);",
            "INSERT INTO \"ArticleAuthors\" VALUES(244,244,81);",
            "INSERT INTO \"ArticleAuthors\" VALUES(245,245,83);",
            "INSERT INTO \"ArticleAuthors\" VALUES(246,246,83);",
            "INSERT INTO \"ArticleAuthors\" VALUES(247,247,83);",
            "INSERT INTO \"ArticleAuthors\" VALUES(248,248,83);",
            "INSERT INTO \"ArticleAuthors\" VALUES(249,249,84);",
            "INSERT INTO \"ArticleAuthors\" VALUES(250,250,84);",
            "INSERT INTO \"ArticleAuthors\" VALUES(251,251,84);",
            "INSERT INTO \"ArticleAuthors\" VALUES(252,252,84);",
            "INSERT INTO \"ArticleAuthors\" VALUES(253,253,85);",
            "INSERT INTO \"ArticleAuthors\" VALUES(254,254,86);",
            "INSERT INTO \"ArticleAuthors\" VALUES(255,255,86);",
            "INSERT INTO \"ArticleAuthors\" VALUES(256,256,86);",
            "INSERT INTO \"ArticleAuthors\" VALUES(257,257,87);",
            "INSERT INTO \"ArticleAuthors\" VALUES(258,258,87);",
            "INSERT INTO \"ArticleAuthors\" VALUES(259,259,87);",
            "INSERT INTO \"ArticleAuthors\" VALUES(260,260,87);",
            "INSERT INTO \"ArticleAuthors\" VALUES(261,261,88);",
            "INSERT INTO \"ArticleAuthors\" VALUES(262,262,88);",
            "INSERT INTO \"ArticleAuthors\" VALUES(263,263,88);",
            "INSERT INTO \"ArticleAuthors\" VALUES(264,264,88);",
            "INSERT INTO \"ArticleAuthors\" VALUES(265,265,89);",
            "INSERT INTO \"ArticleAuthors\" VALUES(266,266,89);",
            "INSERT INTO \"ArticleAuthors\" VALUES(267,267,89);",
            "INSERT INTO \"ArticleAuthors\" VALUES(268,268,89);",

            "",
        };

        // a modifiable copy of the statements
        ArrayList<String> data = new ArrayList<>(Arrays.asList(query));

        // The array literal and the ArrayList are both created anew on every call. A caller can
        // therefore add, remove or reorder entries without changing what the next call returns.
        // Arrays.asList alone gives a fixed-size view, so calling add or remove on it would throw
        // UnsupportedOperationException. The last entry is the empty string from the initializer,
        // so anyone iterating the list meets it after the final insert.
        return data;
    }

    /**
     * Continues the ArticleAuthors sequence at 269, right after the last row of getInitialData3,
     * and ends at 364. That is 96 statements plus the trailing empty string, 97 entries in all.
     * The same rules apply as in getInitialData3: the first two values in each row match, and the
     * order follows the first value. A later block of rows should start at 365 to keep the
     * sequence unbroken.
     */
    private ArrayList<String> getInitialData4() {
        // hold all the creation queries to rebuild/add data
        String[] query =  {
            "INSERT INTO \"ArticleAuthors\" VALUES(269,269,90);",
            "INSERT INTO \"ArticleAuthors\" VALUES(270,270,91);",
            "INSERT INTO \"ArticleAuthors\" VALUES(271,271,91);",
            "INSERT INTO \"ArticleAuthors\" VALUES(272,272,91);",
            "INSERT INTO \"ArticleAuthors\" VALUES(273,273,92);",
            "INSERT INTO \"ArticleAuthors\" VALUES(274,274,92);",
            "INSERT INTO \"ArticleAuthors\" VALUES(275,275,92);",
            "INSERT INTO \"ArticleAuthors\" VALUES(276,276,92);",
            "INSERT INTO \"ArticleAuthors\" VALUES(277,277,93);",
            "INSERT INTO \"ArticleAuthors\" VALUES(278,278,94);",
            "INSERT INTO \"ArticleAuthors\" VALUES(279,279,94);",
            "INSERT INTO \"ArticleAuthors\" VALUES(280,280,94);",
            "INSERT INTO \"ArticleAuthors\" VALUES(281,281,95);",
            "INSERT INTO \"ArticleAuthors\" VALUES(282,282,95);",
            "INSERT INTO \"ArticleAuthors\" VALUES(283,283,95);",
            "INSERT INTO \"ArticleAuthors\" VALUES(284,284,95);",
            "INSERT INTO \"ArticleAuthors\" VALUES(285,285,96);",
            "INSERT INTO \"ArticleAuthors\" VALUES(286,286,96);",
            "INSERT INTO \"ArticleAuthors\" VALUES(287,287,96);",
            "INSERT INTO \"ArticleAuthors\" VALUES(288,288,96);",
            "INSERT INTO \"ArticleAuthors\" VALUES(289,289,97);",
            "INSERT INTO \"ArticleAuthors\" VALUES(290,290,97);",
            "INSERT INTO \"ArticleAuthors\" VALUES(291,291,97);",
            "INSERT INTO \"ArticleAuthors\" VALUES(292,292,97);",
            "INSERT INTO \"ArticleAuthors\" VALUES(293,293,98);",
            "INSERT INTO \"ArticleAuthors\" VALUES(294,294,98);",
            "INSERT INTO \"ArticleAuthors\" VALUES(295,295,98);",
            "INSERT INTO \"ArticleAuthors\" VALUES(296,296,98);",
            "INSERT INTO \"ArticleAuthors\" VALUES(297,297,67);",
            "INSERT INTO \"ArticleAuthors\" VALUES(298,298,67);",
            "INSERT INTO \"ArticleAuthors\" VALUES(299,299,67);",
            "INSERT INTO \"ArticleAuthors\" VALUES(300,300,67);",
            "INSERT INTO \"ArticleAuthors\" VALUES(301,301,99);",
            "INSERT INTO \"ArticleAuthors\" VALUES(302,302,99);",
            "INSERT INTO \"ArticleAuthors\" VALUES(303,303,99);",
            "INSERT INTO \"ArticleAuthors\" VALUES(304,304,99);",
            "INSERT INTO \"ArticleAuthors\" VALUES(305,305,100);",
            "INSERT INTO \"ArticleAuthors\" VALUES(306,306,100);",
            "INSERT INTO \"ArticleAuthors\" VALUES(307,307,100);",
            "INSERT INTO \"ArticleAuthors\" VALUES(308,308,100);",
            "INSERT INTO \"ArticleAuthors\" VALUES(309,309,101);",
            "INSERT INTO \"ArticleAuthors\" VALUES(310,310,101);",
            "INSERT INTO \"ArticleAuthors\" VALUES(311,311,101);",
            "INSERT INTO \"ArticleAuthors\" VALUES(312,312,101);",
            "INSERT INTO \"ArticleAuthors\" VALUES(313,313,43);",
            "INSERT INTO \"ArticleAuthors\" VALUES(314,314,43);",
            "INSERT INTO \"ArticleAuthors\" VALUES(315,315,43);",
            "INSERT INTO \"ArticleAuthors\" VALUES(316,316,43);",
            "INSERT INTO \"ArticleAuthors\" VALUES(317,317,102);",
            "INSERT INTO \"ArticleAuthors\" VALUES(318,318,102);",
            "INSERT INTO \"ArticleAuthors\" VALUES(319,319,102);",
            "INSERT INTO \"ArticleAuthors\" VALUES(320,320,102);",
            "INSERT INTO \"ArticleAuthors\" VALUES(321,321,103);",
            "INSERT INTO \"ArticleAuthors\" VALUES(322,322,103);",
            "INSERT INTO \"ArticleAuthors\" VALUES(323,323,103);",
            "INSERT INTO \"ArticleAuthors\" VALUES(324,324,103);",
            "INSERT INTO \"ArticleAuthors\" VALUES(325,325,45);",
            "INSERT INTO \"ArticleAuthors\" VALUES(326,326,45);",
            "INSERT INTO \"ArticleAuthors\" VALUES(327,327,45);",
            "INSERT INTO \"ArticleAuthors\" VALUES(328,328,45);",
            "INSERT INTO \"ArticleAuthors\" VALUES(329,329,104);",
            "INSERT INTO \"ArticleAuthors\" VALUES(330,330,104);",
            "INSERT INTO \"ArticleAuthors\" VALUES(331,331,104);",
            "INSERT INTO \"ArticleAuthors\" VALUES(332,332,104);",
            "INSERT INTO \"ArticleAuthors\" VALUES(333,333,105);",
            "INSERT INTO \"ArticleAuthors\" VALUES(334,334,106);",
            "INSERT INTO \"ArticleAuthors\" VALUES(335,335,105);",
            "INSERT INTO \"ArticleAuthors\" VALUES(336,336,105);",
            "INSERT INTO \"ArticleAuthors\" VALUES(337,337,107);",
            "INSERT INTO \"ArticleAuthors\" VALUES(338,338,107);",
            "INSERT INTO \"ArticleAuthors\" VALUES(339,339,107);",
            "INSERT INTO \"ArticleAuthors\" VALUES(340,340,107);",
            "INSERT INTO \"ArticleAuthors\" VALUES(341,341,108);",
            "INSERT INTO \"ArticleAuthors\" VALUES(342,342,108);",
            "INSERT INTO \"ArticleAuthors\" VALUES(343,343,108);",
            "INSERT INTO \"ArticleAuthors\" VALUES(344,344,108);",
            "INSERT INTO \"ArticleAuthors\" VALUES(345,345,109);",
            "INSERT INTO \"ArticleAuthors\" VALUES(346,346,110);",
            "INSERT INTO \"ArticleAuthors\" VALUES(347,347,111);",
            "INSERT INTO \"ArticleAuthors\" VALUES(348,348,112);",
            "INSERT INTO \"ArticleAuthors\" VALUES(349,349,113);",
            "INSERT INTO \"ArticleAuthors\" VALUES(350,350,113);",
            "INSERT INTO \"ArticleAuthors\" VALUES(351,351,113);",
            "INSERT INTO \"ArticleAuthors\" VALUES(352,352,113);",
            "INSERT INTO \"ArticleAuthors\" VALUES(353,353,114);",
            "INSERT INTO \"ArticleAuthors\" VALUES(354,354,114);",
            "INSERT INTO \"ArticleAuthors\" VALUES(355,355,114);",
            "INSERT INTO \"ArticleAuthors\" VALUES(356,356,114);",
            "INSERT INTO \"ArticleAuthors\" VALUES(357,357,115);",
            "INSERT INTO \"ArticleAuthors\" VALUES(358,358,115);",
            "INSERT INTO \"ArticleAuthors\" VALUES(359,359,115);",
            "INSERT INTO \"ArticleAuthors\" VALUES(360,360,115);",
            "INSERT INTO \"ArticleAuthors\" VALUES(361,361,116);",
            "INSERT INTO \"ArticleAuthors\" VALUES(362,362,116);",
            "INSERT INTO \"ArticleAuthors\" VALUES(363,363,116);",
            "INSERT INTO \"ArticleAuthors\" VALUES(364,364,116);",

            "",
        };

        // a modifiable copy of the statements
        ArrayList<String> data = new ArrayList<>(Arrays.asList(query));

        // This returns a new, independent list on every call, exactly as getInitialData3 does. The
        // trailing empty string is part of the list here too.
        return data;
    }
}
