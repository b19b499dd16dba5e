/*
 * Builds the button's look in code from one accent colour. The init shared by the constructors
 * resolves the colour, then sets a background state list of rounded shapes and a text colour list,
 * both keyed on the enabled state.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A flat button with rounded corners filled with the theme's accent colour and white text. It
 * darkens while pressed and fades out while disabled.
 */
public class ColoredButton extends AppCompatButton {

    public ColoredButton(Context context) {
        super(context);
        init(context);
    }

    public ColoredButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColoredButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // This colour is used when the theme's accent attribute is missing or doesn't resolve to
        // an inline colour value.
        int color = 0xFF5181B8;
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            color = value.data;
        }
        float radius = 4 * context.getResources().getDisplayMetrics().density;

        // A StateListDrawable uses the first entry that matches, so the disabled look beats the
        // pressed one, and the empty set goes last because it matches every state.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{-android.R.attr.state_enabled}, shape(withAlpha(color, 0x61), radius));
        background.addState(new int[]{android.R.attr.state_pressed}, shape(darker(color), radius));
        background.addState(new int[]{}, shape(color, radius));
        setBackground(background);

        setTextColor(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{0xB3FFFFFF, Color.WHITE}));
        setAllCaps(false);
        setGravity(Gravity.CENTER);
    }

    private static GradientDrawable shape(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Lowers the HSV value by a fifth and keeps the hue, saturation and alpha.
     */
    private static int darker(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the top byte, so an alpha of 0x61 gives about 38% opacity whatever the colour's
        // own alpha was.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
