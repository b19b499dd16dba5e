/*
 * Draws a rounded square, sized in dp, whose look follows the checked state: an outline, or a
 * filled box with a tick. The constructor resolves the colours and stroke settings once,
 * onBoundsChange lays out the box and tick path, onStateChange sets the checked flag and asks for
 * a redraw, and draw picks the look from that flag. Alpha set from outside is combined with each
 * colour's own alpha rather than replacing it.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * The check mark drawn at the end of a settings check box (set with setCompoundDrawables): an
 * outlined box while unchecked, and a box filled with the theme's accent colour holding a white
 * tick while checked. It follows the check box's checked state, so the box's own button can be
 * left out.
 */
public class ArrowDrawable extends Drawable {

    /**
     * The reported size is 24dp and the box is at most 18dp, which leaves a margin around the box.
     */
    private static final int SIZE_DP = 24;
    private static final int BOX_DP = 18;

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();
    private final RectF box = new RectF();
    private final int size;
    private final float density;
    private final int accentColor;
    private final int outlineColor;
    private boolean checked;
    private int alpha = 255;

    public ArrowDrawable(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        // Rounded to whole pixels because intrinsic sizes are ints; at density 2.0 this gives 48.
        size = Math.round(SIZE_DP * density);
        accentColor = resolveColor(context, androidx.appcompat.R.attr.colorAccent, 0xFF5181B8);
        outlineColor = resolveColor(context, android.R.attr.textColorSecondary, 0xFF939393);

        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(2 * density);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeJoin(Paint.Join.ROUND);
        tickPaint.setColor(0xFFFFFFFF);
        boxPaint.setStrokeWidth(2 * density);
    }

    /**
     * Tries an inline colour value first, then a colour or colour state list resource, and returns
     * the fallback when the attribute is missing or the resource can't be read.
     */
    private static int resolveColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            try {
                return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
            } catch (RuntimeException e) {
                return fallback;
            }
        }
        return fallback;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The box is capped at 18dp, shrinks to the shorter side of small bounds and is centred;
        // for 48x48 bounds at density 2, boxSize is 36 and left is 24 - 18 = 6.
        float boxSize = Math.min(BOX_DP * density, Math.min(bounds.width(), bounds.height()));
        float left = bounds.exactCenterX() - boxSize / 2;
        float top = bounds.exactCenterY() - boxSize / 2;
        box.set(left, top, left + boxSize, top + boxSize);
        // Insetting by one dp, half the 2dp stroke, keeps the outline's stroke inside the computed
        // square.
        box.inset(density, density);

        tick.reset();
        // The tick's points are fractions of the box, so the tick scales with it.
        tick.moveTo(box.left + box.width() * 0.22f, box.top + box.height() * 0.52f);
        tick.lineTo(box.left + box.width() * 0.42f, box.top + box.height() * 0.72f);
        tick.lineTo(box.left + box.width() * 0.78f, box.top + box.height() * 0.30f);
    }

    @Override
    public void draw(Canvas canvas) {
        float radius = 2 * density;
        if (checked) {
            boxPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            boxPaint.setColor(accentColor);
            // Scales the colour's own alpha by the drawable's alpha; an opaque accent with an
            // outer alpha of 128 gives 255 * 128 / 255 = 128.
            boxPaint.setAlpha(Color.alpha(accentColor) * alpha / 255);
            canvas.drawRoundRect(box, radius, radius, boxPaint);
            canvas.drawPath(tick, tickPaint);
        } else {
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setColor(outlineColor);
            boxPaint.setAlpha(Color.alpha(outlineColor) * alpha / 255);
            canvas.drawRoundRect(box, radius, radius, boxPaint);
        }
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean nowChecked = false;
        for (int s : state) {
            if (s == android.R.attr.state_checked) {
                nowChecked = true;
                break;
            }
        }
        // Returns true and redraws only when the flag really changes, so repeated states with the
        // same checked value cost nothing.
        if (nowChecked != checked) {
            checked = nowChecked;
            invalidateSelf();
            return true;
        }
        return false;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        // The tick paint keeps this alpha as it is, while the box paint gets its alpha at draw
        // time, because setColor there resets it.
        this.alpha = alpha;
        tickPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        boxPaint.setColorFilter(colorFilter);
        tickPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
