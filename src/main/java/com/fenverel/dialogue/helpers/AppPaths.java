package com.fenverel.dialogue.helpers;

import android.content.Context;

import com.fenverel.dialogue.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Central source of server URLs, preference keys, folder names and app directories. Directory
 * getters create missing folders on demand and return an empty string when that fails.
 */
public class AppPaths {

    /**
     * Joins with "/" and no trailing slash, e.g. ".../files" and "articles" give
     * ".../files/articles". Returns an empty string only when the folder is missing and cannot be
     * created.
     */
    private static String createSubDirectory(String path, String name) {
        String directory = path + "/" + name;
        File file = new File(directory);
        // The exists check must come first, because mkdirs returns false for a folder that already
        // exists, which would wrongly report failure.
        if (!file.exists() && !file.mkdirs())
            return "";
        return directory;
    }

    public static String getArticlesDirectory(Context context) {
        return createSubDirectory(getFilesDirectory(context), getArticlesFolderName());
    }

    public static String getArticlesFolderName() {
        return "articles";
    }

    /**
     * @return The base url of the server.
     */
    public static String getBaseUrl() {
        return System.getProperty("dialogue.base-url", "https://magazine.example");
    }

    /**
     * @return The API endpoint for articles.
     */
    public static String getArticleApiUrl() {
        // Every endpoint is built from getBaseUrl, so changing the base URL moves all of them
        // together.
        return getBaseUrl() + "/api/article";
    }

    /**
     * @return The API endpoint for search.
     */
    public static String getSearchApiUrl() {
        return getBaseUrl() + "/api/search";
    }

    /**
     * @return The API endpoint to register for push notifications.
     */
    public static String getPushRegisterUrl() {
        return getBaseUrl() + "/api/push-register";
    }

    /**
     * @return The directory to store article graphics.
     */
    public static String getGraphicsDirectory(Context context) {
        // Nested under the articles folder, e.g. ".../files/articles/graphics". The call chain
        // creates each parent first.
        return createSubDirectory(getArticlesDirectory(context), getGraphicsFolderName());
    }

    /**
     * @return The name of the directory to store article graphics.
     */
    public static String getGraphicsFolderName() {
        return "graphics";
    }

    /**
     * @return  The directory to store app data files.
     */
    public static String getDataDirectory(Context context) {
        // Also nested under articles, as ".../files/articles/data", next to the graphics folder.
        return createSubDirectory(getArticlesDirectory(context), getDataFolderName());
    }

    /**
     * @return The name of the folder where assets like CSS and JS files are located.
     */
    public static String getDataFolderName() {
        return "data";
    }

    /**
     * @return The name of the shared preferences key where the language is stored.
     */
    public static String getLanguagePreferenceKey() {
        // Preference keys and flags are looked up by exact text. Renaming one loses values already
        // stored under the old name.
        return "language_preference";
    }

    /**
     * @return The date/time format.
     */
    public static String getDateTimeFormat() {
        // HH is the 24-hour clock, so an afternoon time is written as 13 rather than 1.
        return "yyyy-MM-dd HH:mm:ss";
    }

    /**
     * @return The key for setting the initial language.
     */
    public static String getInitialLanguageSetKey() {
        return "set-initial-language";
    }

    /**
     * @return The index API url.
     */
    public static String getIndexApiUrl() {
        return getBaseUrl() + "/api/index";
    }

    /**
     * @return The footer HTML used at the bottom of each page to display copyright information.
     */
    public static String getArticleHtmlFooter(Context context) {
        // Begins by closing a div and a main element, so it yields balanced markup only when
        // appended after HTML that opened them.
        return "</div> \n" +
                "    </main>" +
                "</body> \n" +
                "    <footer> \n" +
                "    <div class=\"wrapper\">" +
                context.getString(R.string.article_footer_copyright) +
                "    </div> \n" +
                "    </footer> \n" +
                "    </html>";
    }

    /**
     * @return The key for the article font size.
     */
    public static String getFontSizeKey() {
        return "font-size-articles";
    }

    /**
     * @return  A map from language names to their translation language pairs.
     */
    public static Map<String,String> getLanguageCodes() {
        // Double-brace initialisation builds a fresh anonymous HashMap subclass on every call.
        // Callers may change their copy without affecting others, and iteration order is not
        // alphabetical.
        return new HashMap<String,String>() {{
                // Each value is a "source|target" pair, and English is always the source.
                put("Afrikaans", "en|af");
                put("Albanian","en|sq");
                put("Arabic","en|ar");
                put("Armenian","en|hy");
                put("Azerbaijani","en|az");
                put("Basque","en|eu");
                put("Belarusian","en|be");
                put("Bulgarian","en|bg");
                put("Catalan","en|ca");
                put("Chinese (Simplified)","en|zh-CN");
                put("Chinese (Traditional)","en|zh-TW");
                put("Croatian","en|hr");
                put("Czech","en|cs");
                put("Danish","en|da");
                put("Dutch","en|nl");
                put("Estonian","en|et");
                put("Filipino","en|tl");
                put("Finnish","en|fi");
                put("Galician","en|gl");
                put("Georgian","en|ka");
                put("German","en|de");
                put("Greek","en|el");
                put("Haitian Creole","en|ht");
                put("Hebrew","en|iw");
                put("Hindi","en|hi");
                put("Hungarian","en|hu");
                put("Icelandic","en|is");
                put("Indonesian","en|id");
                put("Irish","en|ga");
                put("Japanese","en|ja");
                put("Korean","en|ko");
                put("Latvian","en|lv");
                put("Lithuanian","en|lt");
                put("Macedonian","en|mk");
                put("Malay","en|ms");
                put("Maltese","en|mt");
                put("Norwegian","en|no");
                put("Persian","en|fa");
                put("Polish","en|pl");
                put("Romanian","en|ro");
                put("Russian","en|ru");
                put("Serbian","en|sr");
                put("Slovak","en|sk");
                put("Slovenian","en|sl");
                put("Swahili","en|sw");
                put("Swedish","en|sv");
                put("Thai","en|th");
                put("Turkish","en|tr");
                put("Ukrainian","en|uk");
                put("Urdu","en|ur");
                put("Vietnamese","en|vi");
                put("Welsh","en|cy");
                put("Yiddish","en|yi");
            }};
    }

    /**
     * @return  A string to check in preferences for 1.1.
     */
    public static String getUpdateTo11Flag() {
        // The stored flag value must stay fixed so installs that already set it are still
        // recognised.
        return "update-to-1-point-1";
    }

    /**
     * @return  A string to check in preferences for 1.1.1.
     */
    public static String getUpdateTo111Flag() {
        return "update-to-1-point-1-point-1";
    }

    /**
     * @return  The endpoint to get the current issue's data.
     */
    public static String getCurrentIssueUrl() {
        return getBaseUrl() + "/api/current-issue";
    }

    /**
     * @return  The endpoint to get all issue data.
     */
    public static String getIssuesApiUrl() {
        return getBaseUrl() + "/api/issues";
    }

    /**
     * Gets the app's main files directory. If it doesn't exist, it creates it.
     * @param context   The application context.
     * @return  The output directory's location, or if something goes wrong, an empty string.
     */
    public static String getFilesDirectory(Context context) {
        // Create a files directory if it doesn't exist.
        String filesDirectory = context.getFilesDir().getAbsolutePath();
        File file = new File(filesDirectory);
        boolean exists = true;
        // mkdirs is only tried when the folder is missing, for the same reason as in
        // createSubDirectory.
        if (!file.exists()) {
            if (!file.mkdirs())
                exists = false;
        }
        if (exists)
            return context.getFilesDir().getAbsolutePath();
        else
            return "";
    }

}
