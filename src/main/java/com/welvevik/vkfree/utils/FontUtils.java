package com.welvevik.vkfree.utils;

import android.content.Context;
import android.graphics.Typeface;

/** The app's typefaces. */
public class FontUtils {
    /** The typeface of screen titles. */
    public static Typeface getTitleTypeface(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }
}
