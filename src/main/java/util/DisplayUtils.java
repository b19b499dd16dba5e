package util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;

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

    public static int getStatusBarHeight(Context context) {
        return systemDimension(context.getResources(), "status_bar_height");
    }

    public static int getNavigationBarHeight() {
        return systemDimension(res(), "navigation_bar_height");
    }

    /** The theme's action bar height. */
    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    private static int systemDimension(Resources resources, String name) {
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
