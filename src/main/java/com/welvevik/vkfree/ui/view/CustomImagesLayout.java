package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The images of a post in a list: a column of the views added to it, one under the other, with a
 * small gap between two images.
 */
public class CustomImagesLayout extends LinearLayout {

    private static final int GAP_DP = 4;

    private final int gap;

    public CustomImagesLayout(Context context) {
        this(context, null);
    }

    public CustomImagesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        gap = Math.round(GAP_DP * context.getResources().getDisplayMetrics().density);
    }

    /** Every image but the first gets the gap above it. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        LayoutParams lp = params instanceof LayoutParams
                ? (LayoutParams) params : generateLayoutParams(params);
        if (index == 0 && getChildCount() > 0) {
            // the image that was first moves down to second place
            View previousFirst = getChildAt(0);
            LayoutParams previous = (LayoutParams) previousFirst.getLayoutParams();
            previous.topMargin = gap;
            previousFirst.setLayoutParams(previous);
        }
        lp.topMargin = index == 0 || getChildCount() == 0 ? 0 : gap;
        super.addView(child, index, lp);
    }
}
