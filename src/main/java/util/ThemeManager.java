/*
 * Wraps one activity so its window's status bar can be recoloured; each get call builds a new
 * wrapper around the given activity.
 */
package util;

import android.app.Activity;

/**
 * Colours the system bars of one screen.
 */
public class ThemeManager {
    private final Activity activity;

    private ThemeManager(Activity activity) {
        this.activity = activity;
    }

    public static ThemeManager get(Activity activity) {
        return new ThemeManager(activity);
    }

    public void setStatusBarColor(int color) {
        activity.getWindow().setStatusBarColor(color);
    }
}
