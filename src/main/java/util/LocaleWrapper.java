package util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Gives a screen's context the language chosen in the app's settings, when one is chosen.
 */
public class LocaleWrapper {
    public static Context wrap(Context base) {
        String language = base.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", null);
        if (TextUtils.isEmpty(language)) {
            return base;
        }
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(language));
        return base.createConfigurationContext(config);
    }
}
