// Stand-in for pdfviewpager's PDFPagerAdapter: one page view per PDF page, counted and drawn by PDFBox.
package es.voghdev.pdfviewpager.library.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.File;

public class PDFPagerAdapter extends PagerAdapter {

    private final Context context;
    private PDDocument document;

    /** A bare file name is looked up in the cache folder. */
    public PDFPagerAdapter(Context context, String pdfPath) {
        this.context = context;
        File file = new File(pdfPath);
        if (!file.isAbsolute()) {
            file = new File(context.getCacheDir(), pdfPath);
        }
        try {
            document = Loader.loadPDF(file);
        } catch (Exception e) {
            // The file cannot be read as a PDF: one blank page is shown.
            document = null;
        }
    }

    @Override
    public int getCount() {
        return document != null ? document.getNumberOfPages() : 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView pageView = new ImageView(context);
        pageView.setBackgroundColor(Color.WHITE);
        pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (document != null) {
            try {
                // Pages are measured in points (72 dpi); twice that gives a readable bitmap.
                BufferedImage image = new PDFRenderer(document).renderImageWithDPI(position, 144);
                int width = image.getWidth();
                int height = image.getHeight();
                int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
                pageView.setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
            } catch (Exception e) {
                // The page stays a plain white view.
            }
        }
        container.addView(pageView);
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
