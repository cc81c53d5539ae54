// Stand-in for an obfuscated HTML text helper (h.b.a.c): decodes HTML entities with jsoup.
package h.b.a;

import org.jsoup.parser.Parser;

public class c_2 {
    public static String a(String text) {
        return Parser.unescapeEntities(text, false);
    }
}
