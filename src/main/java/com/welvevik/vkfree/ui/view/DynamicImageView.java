/*
 * Measures to the full offered width and, when a drawable is set, to the larger of the offered
 * height and the height that keeps the drawable's aspect ratio.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class DynamicImageView extends BaseImageView {

    public DynamicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d != null) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            // For example, width 300 with a 400x200 drawable gives ceil(300*200/400) = 150. If 200
            // is offered, 200 wins.
            int heightByRatio = (int) Math.ceil((float) widthSize * d.getIntrinsicHeight() / d.getIntrinsicWidth());
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(widthSize, Math.max(heightSize, heightByRatio));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
