/*
 * Copies bundled web assets from raw resources into the data folder under the articles directory,
 * then removes fixed home page HTML and JPG files from the articles directory. installAssets
 * drives both steps: copyRawResource decides whether each asset is written and hands its stream to
 * copyStream, and deleteHomeFile removes each stale file.
 */
package com.fenverel.dialogue.helpers;

import android.content.Context;

import com.fenverel.dialogue.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetInstaller {

    /**
     * Installs web assets (CSS and JS) and deletes old home files that exist.
     *
     * @param context Context to use for resource resolution.
     */
    public static void installAssets(Context context) {
        String filesDirectory = AppPaths.getFilesDirectory(context);
        // An empty string means getFilesDirectory could not create the files directory, so both
        // copying and deleting are skipped.
        if (!filesDirectory.equals("")) {
            String dataDirectory  = AppPaths.getDataDirectory(context);
            // All seven names contain .js or .css, so each call here deletes and rewrites its file
            // on every install.
            copyRawResource(context, dataDirectory, "dialogue.css", R.raw.dialogue_css);
            copyRawResource(context, dataDirectory, "dialogue.js", R.raw.dialogue_js);
            copyRawResource(context, dataDirectory, "fonts.css", R.raw.fonts);
            copyRawResource(context, dataDirectory, "normalize.css", R.raw.normalize);
            copyRawResource(context, dataDirectory, "jquery.js", R.raw.jquery);
            copyRawResource(context, dataDirectory, "picturefill.js", R.raw.picturefill);
            copyRawResource(context, dataDirectory, "mutation.js", R.raw.mutation);

            // Delete old home graphics/html:
            String articlesDirectory = AppPaths.getArticlesDirectory(context);
            deleteHomeFile(articlesDirectory, "home_en_html.html");
            deleteHomeFile(articlesDirectory, "home_es_html.html");
            deleteHomeFile(articlesDirectory, "home_fr_html.html");
            deleteHomeFile(articlesDirectory, "home_pt_html.html");
            deleteHomeFile(articlesDirectory, "home_it_html.html");
            deleteHomeFile(articlesDirectory, "home_en_jpg.jpg");
            deleteHomeFile(articlesDirectory, "home_es_jpg.jpg");
            deleteHomeFile(articlesDirectory, "home_fr_jpg.jpg");
            deleteHomeFile(articlesDirectory, "home_pt_jpg.jpg");
            deleteHomeFile(articlesDirectory, "home_it_jpg.jpg");
        }
    }

    //MARK: FILE UTILITIES

    private static void copyStream(InputStream input, File output) {
        try {
            OutputStream out = new FileOutputStream(output);
            int read = 0;
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the loop.
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void copyRawResource(Context context, String directory, String fileName, int resourceNumber)  {
        InputStream input = context.getResources().openRawResource(resourceNumber);
        File output = new File(directory + "/" + fileName);

        // Stylesheets (CSS) and code (JS) are always copied, overwriting any we have.
        if ((fileName.contains(".js") || fileName.contains(".css")) && output.exists()) {
            output.delete();
        } else if (output.exists())
            return;
        copyStream(input, output);
    }

    private static void deleteHomeFile(String directory, String fileName) {
        File file = new File(directory + "/" + fileName);
        // Deletes only names containing home and either .jpg or .html; other names are ignored
        // even if passed in.
        if (fileName.contains("home") && (fileName.contains(".jpg") || fileName.contains(".html"))) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

}
