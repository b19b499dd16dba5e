package com.welvevik.vkfree.utils;

import android.os.Build;

/** What the device's Android version offers. */
public class DeviceUtils {
    /** Whether a screen may draw under a translucent status bar (Android 4.4 and later). */
    public static boolean supportsTranslucentStatusBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
