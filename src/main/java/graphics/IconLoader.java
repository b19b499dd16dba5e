package graphics;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Loads icon drawables from resources, vector ones included on every API level.
 */
public final class IconLoader {

    private IconLoader() {
    }

    /** The drawable of resource resId; null when there is no such drawable. */
    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }
}
