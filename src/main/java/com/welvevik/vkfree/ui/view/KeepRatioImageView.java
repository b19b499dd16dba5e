/*
 * An image view that sizes itself from a stored real width and height, either to exactly that size
 * or to the offered width with a height that keeps their ratio. Until both dimensions are
 * positive, it measures like a normal image view.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class KeepRatioImageView extends AppCompatImageView {

    private int realWidth;
    private int realHeight;
    private boolean keepSize;

    public KeepRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        if (realHeight <= 0 || realWidth <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // keepSize ignores the parent's measure specs completely.
        if (keepSize) {
            width = realWidth;
            height = realHeight;
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
            // For example, real size 400x300 and offered width 200 give height (int)(200*0.75) =
            // 150. The cast truncates any fraction.
            height = (int) (width * ((float)realHeight / realWidth));
        }

        setMeasuredDimension(width, height);
    }

    public int getRealHeight() {
        return realHeight;
    }

    public int getRealWidth() {
        return realWidth;
    }

    public void setKeepSize(boolean keepSize) {
        this.keepSize = keepSize;
    }

    public void setRealHeight(int realHeight) {
        this.realHeight = realHeight;
    }

    public void setRealWidth(int realWidth) {
        this.realWidth = realWidth;
    }
}
