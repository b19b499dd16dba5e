// Stand-in for com.faizmalkani.floatingactionbutton.FloatingActionButton (FaizMalkani's
// FloatingActionButton library, not served here); only the members the app calls.
package com.faizmalkani.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A round action button: a circle filled with the theme's accent colour, with a drawable centred
 * on it. It can be hidden by sliding it down out of sight.
 */
public class FloatingActionButton extends View {

    private static final long HIDE_DURATION_MS = 200;
    private static final int FALLBACK_COLOR = 0xFF2196F3;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable drawable;
    private boolean hidden;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(themeAccentColor(context));
        setClickable(true);
    }

    private static int themeAccentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return a.getColor(0, FALLBACK_COLOR);
        } finally {
            a.recycle();
        }
    }

    /**
     * The icon drawn in the middle of the circle.
     */
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        invalidate();
    }

    /**
     * True while the button is slid out of sight by {@link #hide(boolean)}.
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * true slides the button down below the bottom edge of its parent, false brings it back.
     * Does nothing when it is already in that state.
     */
    public void hide(boolean hide) {
        if (hidden == hide) {
            return;
        }
        hidden = hide;
        float distance = 0;
        if (hide) {
            int bottomMargin = 0;
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                bottomMargin = ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
            }
            distance = getHeight() + bottomMargin;
            View parent = getParent() instanceof View ? (View) getParent() : null;
            if (parent != null) {
                // Far enough to clear the parent's bottom edge from wherever the button sits.
                distance = Math.max(distance, parent.getHeight() - getTop());
            }
        }
        animate().cancel();
        animate().translationY(distance).setDuration(HIDE_DURATION_MS).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float radius = Math.min(w, h) / 2f;
        if (radius > 0) {
            canvas.drawCircle(cx, cy, radius, circlePaint);
        }
        if (drawable != null) {
            int dw = drawable.getIntrinsicWidth();
            int dh = drawable.getIntrinsicHeight();
            // A drawable with no size of its own, or one larger than the circle, gets the circle's
            // inscribed square.
            int side = (int) (radius * Math.sqrt(2));
            if (dw <= 0 || dh <= 0 || dw > side || dh > side) {
                dw = side;
                dh = side;
            }
            int left = Math.round(cx - dw / 2f);
            int top = Math.round(cy - dh / 2f);
            drawable.setBounds(left, top, left + dw, top + dh);
            drawable.draw(canvas);
        }
    }
}
