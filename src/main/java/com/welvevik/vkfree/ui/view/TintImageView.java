/*
 * An image view that tints its picture through a color filter picked by view state. Two attribute
 * colors become a ColorStateList, with one color for pressed or focused and one for other states.
 * Each drawable state change applies the matching color. setColorFilter with a list replaces it
 * and applies it at once.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import resources.StyleableAttrs;

public class TintImageView extends AppCompatImageView {

    private ColorStateList tintColors;

    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TintImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.TintImageView, defStyle, 0);
        // Index 0 is the normal color and index 1 the pressed or focused color; both default to
        // opaque black.
        final int normal = a.getColor(0, 0xFF000000);
        final int focused = a.getColor(1, 0xFF000000);

        final int[] colors = new int[]{focused, focused, normal};
        int statePressed = android.R.attr.state_pressed;
        int stateFocused = android.R.attr.state_focused;
        // The first matching entry wins, so the empty state set must come last as the catch-all.
        int[][] states = new int[3][];
        states[0] = new int[]{statePressed};
        states[1] = new int[]{stateFocused};
        states[2] = new int[0];

        tintColors = new ColorStateList(states, colors);
        a.recycle();
    }

    private void applyTint() {
        // Falls back to 0 when no entry in the current list matches the drawable state.
        setColorFilter(tintColors.getColorForState(getDrawableState(), 0));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintColors != null && tintColors.isStateful()) {
            applyTint();
        }
    }

    public void setColorFilter(ColorStateList colors) {
        tintColors = colors;
        super.setColorFilter(colors.getColorForState(getDrawableState(), 0));

    }
}
