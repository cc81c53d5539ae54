// Stand-in for roughike's BottomBar: a horizontal bar whose child views, declared in its layout, are the tabs.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {

    private OnTabSelectListener listener;
    private int selectedPosition;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setSelected(indexOfChild(child) == selectedPosition);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(indexOfChild(v));
            }
        });
    }

    /** Registers the listener and tells it at once which tab is selected. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        if (listener != null && selectedPosition < getChildCount()) {
            listener.onTabSelected(getChildAt(selectedPosition).getId());
        }
    }

    /** Selects the tab at the given position. */
    public void selectTabAtPosition(int position) {
        selectTab(position);
    }

    private void selectTab(int position) {
        if (position == selectedPosition) {
            return;
        }
        getChildAt(selectedPosition).setSelected(false);
        getChildAt(position).setSelected(true);
        selectedPosition = position;
        if (listener != null) {
            listener.onTabSelected(getChildAt(position).getId());
        }
    }
}
