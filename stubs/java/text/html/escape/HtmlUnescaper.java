// Stand-in for an HTML unescaping library: decodes HTML entities with jsoup.
package text.html.escape;

import org.jsoup.parser.Parser;

public class HtmlUnescaper {
    public static String unescape(String text) {
        return Parser.unescapeEntities(text, false);
    }
}
