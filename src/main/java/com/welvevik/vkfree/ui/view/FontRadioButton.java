/*
 * Reads optional default and selected text colors from styled attributes. If either is set, it
 * builds a state list where pressed, focused and checked use the selected color and every other
 * state uses the default.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import resources.StyleableAttrs;

public class FontRadioButton extends AppCompatRadioButton {

    public FontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColors(context, attrs);
    }

    public FontRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyColors(context, attrs);
    }

    protected void applyColors(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.FontTextView);

            // Both reads share the same marker default, so the list is built whenever at least one
            // attribute differs from that marker.
            int defaultColor = a.getColor(0, 666);
            int selectedColor = a.getColor(1, 666);

            if (defaultColor != 666 || selectedColor != 666) {
                final int[] colors = new int[4];
                colors[0] = selectedColor;
                colors[1] = selectedColor;
                colors[2] = selectedColor;
                colors[3] = defaultColor;

                // ColorStateList picks the first entry whose states match, so order matters. A
                // pressed but unchecked button takes the selected color, and the empty set at the
                // end catches every other state.
                final int[][] states = new int[4][];
                states[0] = new int[]{android.R.attr.state_pressed};
                states[1] = new int[]{android.R.attr.state_focused};
                states[2] = new int[]{android.R.attr.state_checked};
                states[3] = new int[]{};

                setTextColor(new ColorStateList(states, colors));
            }

            a.recycle();
        }
    }
}
