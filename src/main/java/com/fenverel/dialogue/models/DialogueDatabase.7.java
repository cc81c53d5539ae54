package com.fenverel.dialogue.models;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the seed SQL for the app's SQLite database as lists of statement strings, one statement
 * per element. The lists must be run in a fixed order because later lists insert into tables that
 * earlier lists create.
 */
public class DialogueDatabase extends SQLiteOpenHelper {
    /**
     * Returns the remaining Authors rows, then recreates and seeds Issues and recreates Images
     * empty. It must run before getInitialData18, which inserts Issues rows 59 and 60 and so needs
     * the Issues table this list creates. The last element is an empty string, so the list has one
     * entry more than it has statements.
     */
    private ArrayList<String> getInitialData17() {
        return new ArrayList<>(
                Arrays.asList("INSERT INTO \"Authors\" VALUES(558,'Interview de Fylvia Fowler Kline','Fowler Kline, Fylvia');",
                "INSERT INTO \"Authors\" VALUES(559,'Arthur N. Patrick','Patrick, Arthur N.');",
                "INSERT INTO \"Authors\" VALUES(560,'Aleksandar S. Santrac','Santrac, Alexander S.');",
                "INSERT INTO \"Authors\" VALUES(561,'John Wesley Taylor V & John Wesley Taylor VI','Taylor V, John Wesley & Taylor VI, John Wesley');",
                "INSERT INTO \"Authors\" VALUES(562,'John Wesley Taylor V y John Wesley Taylor VI','Taylor, John Wesley V & Taylor, John Wesley VI.');",
                "INSERT INTO \"Authors\" VALUES(563,'John Wesley Taylor V et John Wesley Taylor VI','Taylor, John Wesley V & Taylor, John Wesley VI.');",
                "INSERT INTO \"Authors\" VALUES(564,'John Wesley Taylor V e John Wesley Taylor VI','Taylor, John Wesley V & Taylor, John Wesley VI.');",
                "INSERT INTO \"Authors\" VALUES(565,'Rebekah Wang-Cheng','Wang-Cheng, Rebekah');",
                "INSERT INTO \"Authors\" VALUES(566,'Derek Douglas','Douglas, Derek');",
                "INSERT INTO \"Authors\" VALUES(567,'Mable C. Dunbar','Douglas, Derek');",
                "INSERT INTO \"Authors\" VALUES(568,'Mable C. Dunbar','Dunbar, Mable C.');",
                "INSERT INTO \"Authors\" VALUES(569,'Interview by John M. Fowler','Fowler, John M.');",
                "INSERT INTO \"Authors\" VALUES(570,'Entrevista realizada por John M. Fowler','Fowler, John M.');",
                "INSERT INTO \"Authors\" VALUES(571,'Une entrevue de John M. Fowler','Fowler, John M.');",
                "INSERT INTO \"Authors\" VALUES(572,'Entrevistado por John M. Fowler','Fowler, John M.');",
                "INSERT INTO \"Authors\" VALUES(573,'Interview by Raquel Bouvet Korniejczuk','Korniejczuk, Raquel Bouvet');",
                "INSERT INTO \"Authors\" VALUES(574,'Entrevista realizada por Raquel Bouvet Korniejczuk','Korniejczuk, Raquel Bouvet');",
                "INSERT INTO \"Authors\" VALUES(575,'Une entrevue de Raquel Bouvet Korniejczuk','Korniejczuk, Raquel Bouvet');",
                "INSERT INTO \"Authors\" VALUES(576,'Entrevistado por Raquel Bouvet Korniejczuk','Korniejczuk, Raquel Bouvet');",
                "INSERT INTO \"Authors\" VALUES(577,'Chandler Riley','Riley, Chandler');",
                "INSERT INTO \"Authors\" VALUES(578,'asdf','asdf');",
                "DROP TABLE IF EXISTS \"Images\";",
                "CREATE TABLE \"Images\"(" +
                "  \"ImageID\" INTEGER PRIMARY KEY NOT NULL," +
                "  \"Name\" VARCHAR(45)," +
                "  \"ArticleID\" INTEGER NOT NULL," +
                "  \"TimesUsed\" INTEGER," +
                "  CONSTRAINT \"fk_Images_Articles\"" +
                "    FOREIGN KEY(\"ArticleID\")" +
                "    REFERENCES \"Articles\"(\"ArticleID\")" +
                ");",
                "DROP TABLE IF EXISTS \"Issues\";",
                "CREATE TABLE \"Issues\"(" +
                "  \"IssueID\" INTEGER PRIMARY KEY NOT NULL," +
                "  \"Volume\" INTEGER," +
                "  \"MajorNumber\" INTEGER," +
                "  \"MinorNumber\" INTEGER," +
                "  \"Year\" INTEGER" +
                ");",
                "INSERT INTO \"Issues\" VALUES(1,6,1,-1,1994);",
                "INSERT INTO \"Issues\" VALUES(2,6,2,-1,1994);",
                "INSERT INTO \"Issues\" VALUES(3,6,3,-1,1994);",
                "INSERT INTO \"Issues\" VALUES(4,7,1,-1,1995);",
                "INSERT INTO \"Issues\" VALUES(5,7,2,-1,1995);",
                "INSERT INTO \"Issues\" VALUES(6,7,3,-1,1995);",
                "INSERT INTO \"Issues\" VALUES(7,8,1,-1,1996);",
                "INSERT INTO \"Issues\" VALUES(8,8,2,-1,1996);",
                "INSERT INTO \"Issues\" VALUES(9,8,3,-1,1996);",
                "INSERT INTO \"Issues\" VALUES(10,9,1,-1,1997);",
                "INSERT INTO \"Issues\" VALUES(11,9,2,-1,1997);",
                "INSERT INTO \"Issues\" VALUES(12,9,3,-1,1997);",
                "INSERT INTO \"Issues\" VALUES(13,10,1,-1,1998);",
                "INSERT INTO \"Issues\" VALUES(14,10,2,-1,1998);",
                "INSERT INTO \"Issues\" VALUES(15,10,3,-1,1998);",
                "INSERT INTO \"Issues\" VALUES(16,11,1,-1,1999);",
                "INSERT INTO \"Issues\" VALUES(17,11,2,-1,1999);",
                "INSERT INTO \"Issues\" VALUES(18,11,3,-1,1999);",
                "INSERT INTO \"Issues\" VALUES(19,12,1,-1,2000);",
                "INSERT INTO \"Issues\" VALUES(20,12,2,-1,2000);",
                "INSERT INTO \"Issues\" VALUES(21,12,3,-1,2000);",
                "INSERT INTO \"Issues\" VALUES(22,13,1,-1,2001);",
                "INSERT INTO \"Issues\" VALUES(23,13,2,-1,2001);",
                "INSERT INTO \"Issues\" VALUES(24,13,3,-1,2001);",
                "INSERT INTO \"Issues\" VALUES(25,14,1,-1,2002);",
                "INSERT INTO \"Issues\" VALUES(26,14,2,-1,2002);",
                "INSERT INTO \"Issues\" VALUES(27,14,3,-1,2002);",
                "INSERT INTO \"Issues\" VALUES(28,15,1,-1,2003);",
                "INSERT INTO \"Issues\" VALUES(29,15,2,-1,2003);",
                "INSERT INTO \"Issues\" VALUES(30,15,3,-1,2003);",
                "INSERT INTO \"Issues\" VALUES(31,16,1,-1,2004);",
                "INSERT INTO \"Issues\" VALUES(32,16,2,-1,2004);",
                "INSERT INTO \"Issues\" VALUES(33,16,3,-1,2004);",
                "INSERT INTO \"Issues\" VALUES(34,17,1,-1,2005);",
                "INSERT INTO \"Issues\" VALUES(35,17,2,-1,2005);",
                "INSERT INTO \"Issues\" VALUES(36,17,3,-1,2005);",
                "INSERT INTO \"Issues\" VALUES(37,18,1,-1,2006);",
                "INSERT INTO \"Issues\" VALUES(38,18,2,-1,2006);",
                "INSERT INTO \"Issues\" VALUES(39,18,3,-1,2006);",
                "INSERT INTO \"Issues\" VALUES(40,19,1,-1,2007);",
                "INSERT INTO \"Issues\" VALUES(41,19,2,-1,2007);",
                "INSERT INTO \"Issues\" VALUES(42,20,1,-1,2008);",
                "INSERT INTO \"Issues\" VALUES(43,20,2,-1,2008);",
                "INSERT INTO \"Issues\" VALUES(44,20,3,-1,2008);",
                "INSERT INTO \"Issues\" VALUES(45,21,1,-1,2009);",
                "INSERT INTO \"Issues\" VALUES(46,21,2,3,2009);",
                "INSERT INTO \"Issues\" VALUES(47,22,1,-1,2010);",
                "INSERT INTO \"Issues\" VALUES(48,22,2,3,2010);",
                "INSERT INTO \"Issues\" VALUES(49,23,1,-1,2011);",
                "INSERT INTO \"Issues\" VALUES(50,23,2,-1,2011);",
                "INSERT INTO \"Issues\" VALUES(51,23,3,-1,2011);",
                "INSERT INTO \"Issues\" VALUES(52,24,1,-1,2012);",
                "INSERT INTO \"Issues\" VALUES(53,24,2,-1,2012);",
                "INSERT INTO \"Issues\" VALUES(54,24,3,-1,2012);",
                "INSERT INTO \"Issues\" VALUES(55,25,1,-1,2013);",
                "INSERT INTO \"Issues\" VALUES(56,25,2,-1,2013);",
                "INSERT INTO \"Issues\" VALUES(57,25,3,-1,2013);",
                "INSERT INTO \"Issues\" VALUES(58,26,1,-1,2014);",
                ""));
    }

    /**
     * Finishes the Issues rows begun in getInitialData17, then creates and seeds Languages and
     * Sections, and creates Tags with no rows. Unlike getInitialData17 and getInitialData2, this
     * list has no trailing empty string.
     */
    private ArrayList<String> getInitialData18() {
        // Issue 60 has Volume 0 and Year 0, unlike every other row, so code that sorts or groups
        // issues by year or volume will see it apart from the rest. Language names contain
        // non-ASCII letters in the string literals. The source file must be compiled with the
        // encoding it was saved in, or those names reach the database garbled. The concatenated
        // CREATE fragments have no newlines, and the leading spaces in each piece are what keep
        // SQL tokens apart once joined.
        return new ArrayList<>(
                Arrays.asList(
                "INSERT INTO \"Issues\" VALUES(59,26,2,-1,2014);",
                "INSERT INTO \"Issues\" VALUES(60,0,1,-1,0);",
                "DROP TABLE IF EXISTS \"Languages\";",
                "CREATE TABLE \"Languages\"(" +
                "  \"LanguageID\" INTEGER PRIMARY KEY NOT NULL," +
                "  \"Name\" VARCHAR(45)" +
                ");",
                "INSERT INTO \"Languages\" VALUES(1,'English');",
                "INSERT INTO \"Languages\" VALUES(2,'Español');",
                "INSERT INTO \"Languages\" VALUES(3,'Français');",
                "INSERT INTO \"Languages\" VALUES(4,'Português');",
                "DROP TABLE IF EXISTS \"Sections\";",
                "CREATE TABLE \"Sections\"(" +
                "  \"SectionID\" INTEGER PRIMARY KEY NOT NULL," +
                "  \"Name\" VARCHAR(45)" +
                ");",
                "INSERT INTO \"Sections\" VALUES(1,'Essays');",
                "INSERT INTO \"Sections\" VALUES(2,'Profiles');",
                "INSERT INTO \"Sections\" VALUES(3,'First Person');",
                "INSERT INTO \"Sections\" VALUES(4,'Logos');",
                "INSERT INTO \"Sections\" VALUES(5,'Open Forum');",
                "INSERT INTO \"Sections\" VALUES(6,'Viewpoint');",
                "DROP TABLE IF EXISTS \"Tags\";",
                "CREATE TABLE \"Tags\"(" +
                "  \"TagID\" INTEGER PRIMARY KEY NOT NULL," +
                "  \"Tag\" VARCHAR(45)" +
                ");"
                ));
    }

    /**
     * Returns ArticleAuthors rows 30 through 137. This list does not create ArticleAuthors, so
     * that table must exist before these statements run. The last element is an empty string, so
     * the list holds one more entry than it has statements.
     */
    private ArrayList<String> getInitialData2() {
        // In every row here the first two values are equal, and the third value stays the same
        // across runs of consecutive rows. For example, rows 57 to 60 all carry 27. The third
        // value rises from 15 to 52 over the list without going back. If a row is added in the
        // middle, both of the first two values and the grouping of the third have to be kept
        // consistent with the rows around it.
        return new ArrayList<>(
                Arrays.asList("INSERT INTO \"ArticleAuthors\" VALUES(30,30,15);",
                "INSERT INTO \"ArticleAuthors\" VALUES(31,31,15);",
                "INSERT INTO \"ArticleAuthors\" VALUES(32,32,15);",
                "INSERT INTO \"ArticleAuthors\" VALUES(33,33,16);",
                "INSERT INTO \"ArticleAuthors\" VALUES(34,34,16);",
                "INSERT INTO \"ArticleAuthors\" VALUES(35,35,16);",
                "INSERT INTO \"ArticleAuthors\" VALUES(36,36,16);",
                "INSERT INTO \"ArticleAuthors\" VALUES(37,37,17);",
                "INSERT INTO \"ArticleAuthors\" VALUES(38,38,18);",
                "INSERT INTO \"ArticleAuthors\" VALUES(39,39,18);",
                "INSERT INTO \"ArticleAuthors\" VALUES(40,40,18);",
                "INSERT INTO \"ArticleAuthors\" VALUES(41,41,19);",
                "INSERT INTO \"ArticleAuthors\" VALUES(42,42,19);",
                "INSERT INTO \"ArticleAuthors\" VALUES(43,43,19);",
                "INSERT INTO \"ArticleAuthors\" VALUES(44,44,19);",
                "INSERT INTO \"ArticleAuthors\" VALUES(45,45,20);",
                "INSERT INTO \"ArticleAuthors\" VALUES(46,46,20);",
                "INSERT INTO \"ArticleAuthors\" VALUES(47,47,20);",
                "INSERT INTO \"ArticleAuthors\" VALUES(48,48,20);",
                "INSERT INTO \"ArticleAuthors\" VALUES(49,49,21);",
                "INSERT INTO \"ArticleAuthors\" VALUES(50,50,21);",
                "INSERT INTO \"ArticleAuthors\" VALUES(51,51,21);",
                "INSERT INTO \"ArticleAuthors\" VALUES(52,52,22);",
                "INSERT INTO \"ArticleAuthors\" VALUES(53,53,23);",
                "INSERT INTO \"ArticleAuthors\" VALUES(54,54,24);",
                "INSERT INTO \"ArticleAuthors\" VALUES(55,55,25);",
                "INSERT INTO \"ArticleAuthors\" VALUES(56,56,26);",
                "INSERT INTO \"ArticleAuthors\" VALUES(57,57,27);",
                "INSERT INTO \"ArticleAuthors\" VALUES(58,58,27);",
                "INSERT INTO \"ArticleAuthors\" VALUES(59,59,27);",
                "INSERT INTO \"ArticleAuthors\" VALUES(60,60,27);",
                "INSERT INTO \"ArticleAuthors\" VALUES(61,61,28);",
                "INSERT INTO \"ArticleAuthors\" VALUES(62,62,28);",
                "INSERT INTO \"ArticleAuthors\" VALUES(63,63,28);",
                "INSERT INTO \"ArticleAuthors\" VALUES(64,64,28);",
                "INSERT INTO \"ArticleAuthors\" VALUES(65,65,29);",
                "INSERT INTO \"ArticleAuthors\" VALUES(66,66,29);",
                "INSERT INTO \"ArticleAuthors\" VALUES(67,67,29);",
                "INSERT INTO \"ArticleAuthors\" VALUES(68,68,29);",
                "INSERT INTO \"ArticleAuthors\" VALUES(69,69,30);",
                "INSERT INTO \"ArticleAuthors\" VALUES(70,70,30);",
                "INSERT INTO \"ArticleAuthors\" VALUES(71,71,30);",
                "INSERT INTO \"ArticleAuthors\" VALUES(72,72,30);",
                "INSERT INTO \"ArticleAuthors\" VALUES(73,73,31);",
                "INSERT INTO \"ArticleAuthors\" VALUES(74,74,31);",
                "INSERT INTO \"ArticleAuthors\" VALUES(75,75,31);",
                "INSERT INTO \"ArticleAuthors\" VALUES(76,76,31);",
                "INSERT INTO \"ArticleAuthors\" VALUES(77,77,32);",
                "INSERT INTO \"ArticleAuthors\" VALUES(78,78,32);",
                "INSERT INTO \"ArticleAuthors\" VALUES(79,79,32);",
                "INSERT INTO \"ArticleAuthors\" VALUES(80,80,32);",
                "INSERT INTO \"ArticleAuthors\" VALUES(81,81,33);",
                "INSERT INTO \"ArticleAuthors\" VALUES(82,82,33);",
                "INSERT INTO \"ArticleAuthors\" VALUES(83,83,33);",
                "INSERT INTO \"ArticleAuthors\" VALUES(84,84,33);",
                "INSERT INTO \"ArticleAuthors\" VALUES(85,85,34);",
                "INSERT INTO \"ArticleAuthors\" VALUES(86,86,34);",
                "INSERT INTO \"ArticleAuthors\" VALUES(87,87,34);",
                "INSERT INTO \"ArticleAuthors\" VALUES(88,88,34);",
                "INSERT INTO \"ArticleAuthors\" VALUES(89,89,35);",
                "INSERT INTO \"ArticleAuthors\" VALUES(90,90,35);",
                "INSERT INTO \"ArticleAuthors\" VALUES(91,91,35);",
                "INSERT INTO \"ArticleAuthors\" VALUES(92,92,35);",
                "INSERT INTO \"ArticleAuthors\" VALUES(93,93,36);",
                "INSERT INTO \"ArticleAuthors\" VALUES(94,94,36);",
                "INSERT INTO \"ArticleAuthors\" VALUES(95,95,36);",
                "INSERT INTO \"ArticleAuthors\" VALUES(96,96,36);",
                "INSERT INTO \"ArticleAuthors\" VALUES(97,97,37);",
                "INSERT INTO \"ArticleAuthors\" VALUES(98,98,38);",
                "INSERT INTO \"ArticleAuthors\" VALUES(99,99,39);",
                "INSERT INTO \"ArticleAuthors\" VALUES(100,100,40);",
                "INSERT INTO \"ArticleAuthors\" VALUES(101,101,41);",
                "INSERT INTO \"ArticleAuthors\" VALUES(102,102,41);",
                "INSERT INTO \"ArticleAuthors\" VALUES(103,103,41);",
                "INSERT INTO \"ArticleAuthors\" VALUES(104,104,41);",
                "INSERT INTO \"ArticleAuthors\" VALUES(105,105,42);",
                "INSERT INTO \"ArticleAuthors\" VALUES(106,106,42);",
                "INSERT INTO \"ArticleAuthors\" VALUES(107,107,42);",
                "INSERT INTO \"ArticleAuthors\" VALUES(108,108,42);",
                "INSERT INTO \"ArticleAuthors\" VALUES(109,109,43);",
                "INSERT INTO \"ArticleAuthors\" VALUES(110,110,43);",
                "INSERT INTO \"ArticleAuthors\" VALUES(111,111,43);",
                "INSERT INTO \"ArticleAuthors\" VALUES(112,112,43);",
                "INSERT INTO \"ArticleAuthors\" VALUES(113,113,44);",
                "INSERT INTO \"ArticleAuthors\" VALUES(114,114,44);",
                "INSERT INTO \"ArticleAuthors\" VALUES(115,115,44);",
                "INSERT INTO \"ArticleAuthors\" VALUES(116,116,44);",
                "INSERT INTO \"ArticleAuthors\" VALUES(117,117,45);",
                "INSERT INTO \"ArticleAuthors\" VALUES(118,118,45);",
                "INSERT INTO \"ArticleAuthors\" VALUES(119,119,45);",
                "INSERT INTO \"ArticleAuthors\" VALUES(120,120,45);",
                "INSERT INTO \"ArticleAuthors\" VALUES(121,121,46);",
                "INSERT INTO \"ArticleAuthors\" VALUES(122,122,46);",
                "INSERT INTO \"ArticleAuthors\" VALUES(123,123,46);",
                "INSERT INTO \"ArticleAuthors\" VALUES(124,124,46);",
                "INSERT INTO \"ArticleAuthors\" VALUES(125,125,47);",
                "INSERT INTO \"ArticleAuthors\" VALUES(126,126,47);",
                "INSERT INTO \"ArticleAuthors\" VALUES(127,127,47);",
                "INSERT INTO \"ArticleAuthors\" VALUES(128,128,47);",
                "INSERT INTO \"ArticleAuthors\" VALUES(129,129,48);",
                "INSERT INTO \"ArticleAuthors\" VALUES(130,130,48);",
                "INSERT INTO \"ArticleAuthors\" VALUES(131,131,48);",
                "INSERT INTO \"ArticleAuthors\" VALUES(132,132,49);",
                "INSERT INTO \"ArticleAuthors\" VALUES(133,133,50);",
                "INSERT INTO \"ArticleAuthors\" VALUES(134,134,50);",
                "INSERT INTO \"ArticleAuthors\" VALUES(135,135,50);",
                "INSERT INTO \"ArticleAuthors\" VALUES(136,136,51);",
                "INSERT INTO \"ArticleAuthors\" VALUES(137,137,52);",
                ""));
    }
}
