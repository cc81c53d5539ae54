// Stand-in for pdfviewpager's FileUtil: file-name helper for downloaded PDFs.
package es.voghdev.pdfviewpager.library.util;

public class FileUtil {

    /** The part of the URL after its last slash. */
    public static String extractFileNameFromURL(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
