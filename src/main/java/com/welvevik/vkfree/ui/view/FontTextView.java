/*
 * Applies optional default and selected text colors from styled attributes, with pressed and
 * focused taking the selected color. It also lets a separate tracking listener observe clicks. The
 * tracker runs before the normal click handling in both callOnClick and performClick, and it does
 * not replace the listener set through setOnClickListener.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import resources.StyleableAttrs;

public class FontTextView extends AppCompatTextView {

    private View.OnClickListener trackClickListener;

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColors(context, attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyColors(context, attrs);
    }

    protected void applyColors(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.FontTextView);

            int defaultColor = a.getColor(0, 666);
            int selectedColor = a.getColor(1, 666);

            // The list is built only when at least one read differs from the shared marker
            // default. The empty state set comes last, so it matches every state not already
            // handled.
            if (defaultColor != 666 || selectedColor != 666) {
                final int[] colors = new int[3];
                colors[0] = selectedColor;
                colors[1] = selectedColor;
                colors[2] = defaultColor;

                final int[][] states = new int[3][];
                states[0] = new int[]{android.R.attr.state_pressed};
                states[1] = new int[]{android.R.attr.state_focused};
                states[2] = new int[]{};

                setTextColor(new ColorStateList(states, colors));
            }
            a.recycle();
        }
    }

    public void setTrackClickListener(OnClickListener trackClickListener) {
        this.trackClickListener = trackClickListener;
    }

    @Override
    public boolean callOnClick() {
        // The tracker runs before the superclass call, whether or not a regular click listener is
        // set.
        if (trackClickListener != null) {
            trackClickListener.onClick(this);
        }
        return super.callOnClick();
    }

    @Override
    public boolean performClick() {
        // performClick is the path used for touch taps and accessibility clicks, and the tracker
        // runs first here too.
        if (trackClickListener != null) {
            trackClickListener.onClick(this);
        }
        return super.performClick();
    }

}
