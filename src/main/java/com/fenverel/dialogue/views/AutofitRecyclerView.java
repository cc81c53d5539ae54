/*
 * Reads a column width from the layout XML when it is constructed. On every measure pass it sets
 * the grid's span count to the number of such columns that fit the measured width.
 */
package com.fenverel.dialogue.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutofitRecyclerView extends RecyclerView{

    private GridLayoutManager layoutManager;
    /**
     * -1 means no columnWidth attribute was given, and the grid then stays at one column.
     */
    private int columnWidth = -1;

    /** A grid whose number of columns follows the measured width and the columnWidth attribute.
     */
    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // Attempt to read the attributes we care about
        if (null != attrs) {
            int[] attrsArray = new int[]{
                    android.R.attr.columnWidth
            };

            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);

            array.recycle();
        }

        // Set up a default GridLayoutManager
        layoutManager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(layoutManager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // Integer division rounds down, e.g. 1080 px / 300 px gives 3 columns. A width under
            // one column, e.g. 200 px, gives 0, which is raised to 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);

            layoutManager.setSpanCount(spanCount);
        }
    }
}
