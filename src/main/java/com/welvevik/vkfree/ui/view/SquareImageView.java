/*
 * Measures as a square: the width spec is passed for both axes, and the measured width is then
 * forced as the height, so the height spec never affects the result.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class SquareImageView extends BaseImageView {

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        int w = getMeasuredWidth();
        setMeasuredDimension(w, w);
    }
}
