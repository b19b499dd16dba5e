package com.welvevik.vkfree.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.welvevik.vkfree.TheApp;

import graphics.IconLoader;

/**
 * An icon resource drawn in one colour: color normally, pressedColor while the view showing it is
 * pressed, focused or selected. Only the icon's shape (its alpha) is kept.
 */
public class ColoredIconDrawable extends Drawable {

    private final Drawable icon;
    private final int color;
    private final int pressedColor;
    private int currentColor;
    private boolean colored;

    public ColoredIconDrawable(int color, int pressedColor, int iconResId) {
        this.color = color;
        this.pressedColor = pressedColor;
        Drawable d = IconLoader.getDrawable(TheApp.getContext(), iconResId);
        if (d == null) {
            throw new IllegalArgumentException("no drawable with id " + iconResId);
        }
        // mutate so the tint does not reach other users of the same resource
        icon = d.mutate();
        applyColor(color);
    }

    private boolean applyColor(int newColor) {
        if (colored && newColor == currentColor) {
            return false;
        }
        currentColor = newColor;
        colored = true;
        icon.setColorFilter(new PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN));
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        icon.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        icon.setBounds(bounds);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean highlighted = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed
                    || s == android.R.attr.state_focused
                    || s == android.R.attr.state_selected) {
                highlighted = true;
                break;
            }
        }
        return applyColor(highlighted ? pressedColor : color);
    }

    @Override
    public int getIntrinsicWidth() {
        return icon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return icon.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        icon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The colour is this drawable's own; an outside filter replaces it until the state changes.
        icon.setColorFilter(colorFilter);
        colored = false;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
