/*
 * Draws the line_divider drawable across the list's padded width under the visible rows, on top of
 * the rows themselves.
 */
package com.fenverel.dialogue.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenverel.dialogue.R;

public class LineDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable dividerDrawable;

    public LineDividerDecoration(Context context) {
        this.dividerDrawable = ContextCompat.getDrawable(context, R.drawable.line_divider);
    }

    // Draws a divider below every child except the last one
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int dividerLeft = parent.getPaddingLeft();
        int dividerRight = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // With zero or one visible child the loop does not run.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Starts below the child's bottom margin, e.g. bottom 120, margin 8 and an intrinsic
            // height of 2 give a divider from 128 to 130.
            int dividerTop = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerTop + dividerDrawable.getIntrinsicHeight();

            dividerDrawable.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            dividerDrawable.draw(c);
        }
    }

}
