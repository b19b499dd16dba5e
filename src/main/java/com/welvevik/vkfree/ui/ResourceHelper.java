package com.welvevik.vkfree.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import graphics.IconLoader;

/**
 * Resource look-ups for the screens.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /** The drawable of resource resId, loaded the way IconLoader loads icons. */
    public static Drawable getDrawable(Context context, int resId) {
        return IconLoader.getDrawable(context, resId);
    }
}
