package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.ScrollView;

/**
 * The navigation drawer's scroll view. It takes the window insets (the status bar above, the
 * navigation bar below) itself instead of padding its content, draws a dark scrim over those
 * areas, and tells a callback the insets so the content can make room for them.
 */
public class ScrimInsetsScrollView extends ScrollView {

    /** Told the insets each time the window hands them over. */
    public interface InsetsCallback {
        void onInsetsChanged(Rect insets);
    }

    private final Drawable insetForeground = new ColorDrawable(0x44000000);
    private final Rect tempRect = new Rect();
    private Rect insets;
    private InsetsCallback callback;

    public ScrimInsetsScrollView(Context context) {
        super(context);
        init();
    }

    public ScrimInsetsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrimInsetsScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
    }

    /** The callback gets the current insets at once if they are already known. */
    public void setOnInsetsCallback(InsetsCallback callback) {
        this.callback = callback;
        if (callback != null && insets != null) {
            callback.onInsetsChanged(new Rect(insets));
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets windowInsets) {
        insets = new Rect(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
        if (callback != null) {
            callback.onInsetsChanged(new Rect(insets));
        }
        postInvalidateOnAnimation();
        return windowInsets.consumeSystemWindowInsets();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (insets == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        int sc = canvas.save();
        canvas.translate(getScrollX(), getScrollY());

        // top, bottom, left and right bands of the insets
        tempRect.set(0, 0, width, insets.top);
        drawBand(canvas);
        tempRect.set(0, height - insets.bottom, width, height);
        drawBand(canvas);
        tempRect.set(0, insets.top, insets.left, height - insets.bottom);
        drawBand(canvas);
        tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
        drawBand(canvas);

        canvas.restoreToCount(sc);
    }

    private void drawBand(Canvas canvas) {
        if (tempRect.width() > 0 && tempRect.height() > 0) {
            insetForeground.setBounds(tempRect);
            insetForeground.draw(canvas);
        }
    }
}
