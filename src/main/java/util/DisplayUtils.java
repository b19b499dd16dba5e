package util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import com.welvevik.vkfree.TheApp;

/**
 * Sizes of the screen and the system bars, in pixels.
 */
public class DisplayUtils {
    private static Resources res() {
        return TheApp.getContext().getResources();
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * res().getDisplayMetrics().density);
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * res().getDisplayMetrics().density);
    }

    public static float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res().getDisplayMetrics());
    }

    public static int getScreenWidth() {
        return res().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return res().getDisplayMetrics().heightPixels;
    }

    public static boolean isLandscape() {
        return res().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getStatusBarHeight() {
        return getStatusBarHeight(TheApp.getContext());
    }

    /**
     * The status bar's height; the system's dimension is the same for every context, so a screen
     * that is already gone (null, as a fragment's late layout step may pass) reads the app's.
     */
    public static int getStatusBarHeight(Context context) {
        return systemDimension(context != null ? context.getResources() : res(), "status_bar_height");
    }

    public static int getNavigationBarHeight() {
        return systemDimension(res(), "navigation_bar_height");
    }

    /** The app theme's action bar height. */
    public static int getActionBarHeight() {
        return getActionBarHeight(TheApp.getContext());
    }

    /** The theme's action bar height. */
    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * The screen density as a whole level, times the given factor: with factor 1, 1 on mdpi, 2 on
     * hdpi and xhdpi, 3 on xxhdpi.
     */
    public static int getDensityLevel(int factor) {
        return Math.round(factor * res().getDisplayMetrics().density);
    }

    /**
     * A separator line inflated from a layout drawn for the light theme: on a dark theme it gets a
     * faint light line instead.
     */
    public static void styleSeparator(View view) {
        if (TheApp.isDarkTheme()) {
            view.setBackgroundColor(0x1FFFFFFF);
        }
    }

    /** Dark status bar icons (for a light bar) when light is true, else light ones. */
    public static void setLightStatusBar(android.view.Window window, boolean light) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private static int systemDimension(Resources resources, String name) {
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
