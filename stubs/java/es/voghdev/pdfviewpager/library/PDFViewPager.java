// Stand-in for pdfviewpager's PDFViewPager: a ViewPager showing the pages of a PDF file.
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;

public class PDFViewPager extends ViewPager {

    public PDFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the PDF at the given path; a bare file name is looked up in the cache folder. */
    public void initAdapter(String pdfPath) {
        setAdapter(new PDFPagerAdapter(getContext(), pdfPath));
    }
}
