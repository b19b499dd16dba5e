/*
 * Picks and applies an activity theme from the saved theme index, then sets the task description
 * to the app name, the launcher icon and the theme's primary color. applyTheme chooses between two
 * parallel style families, one for the post and error screens and one for every other screen. It
 * then uses resolveAttrResourceId to read colorPrimary from the theme it has just set. The
 * launcher bitmap is decoded once and kept in a static field for later calls.
 */
package com.welvevik.vkfree.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import settings.AppSettings;

public class ThemeUtils {

    /**
     * Looks up attrId in the context's current theme and returns the resource id it points to, or
     * 0 when the attribute is unset or is not a reference; the TypedArray is recycled before
     * returning.
     */
    public static int resolveAttrResourceId(Context context, int attrId) {
        TypedArray ta = context.obtainStyledAttributes(new int[]{attrId});
        int res = ta.getResourceId(0, 0);
        ta.recycle();

        return res;
    }

    public static void applyTheme(Activity ui) {
        // Gallery screens are left untouched, with no theme change and no task description.
        if (ui instanceof PhotoGalleryActivity)
            return;

        // Indices 0 to 21 are handled; any other value calls no setTheme, so the activity keeps
        // its existing theme, and the task color then comes from that theme.
        int theme_num = AppSettings.getThemeIndex();

        // Post and error screens get the Post family; both families use the same index order, so
        // one saved index selects the matching style in either family.
        if (ui instanceof NewPostActivity || ui instanceof ErrorActivity) {
            switch (theme_num) {
                case 0:
                    ui.setTheme(R.style.Theme_VK_Post);
                    break;
                case 1:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeGreen);
                    break;
                case 2:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeGray);
                    break;
                case 3:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeRed);
                    break;
                case 4:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeOrange);
                    break;
                case 5:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeYellow);
                    break;
                case 6:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeLemon);
                    break;
                case 7:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeLightGreen);
                    break;
                case 8:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeMint);
                    break;
                case 9:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeSkyBlue);
                    break;
                case 10:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeIndigo);
                    break;
                case 11:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeViolet);
                    break;
                case 12:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeLiliac);
                    break;
                case 13:
                    ui.setTheme(R.style.Theme_VK_Post_ThemePink);
                    break;
                case 14:
                    ui.setTheme(R.style.Theme_VK_Post_ThemePurple);
                    break;
                case 15:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeTerracotta);
                    break;
                case 16:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeDark_Blue);
                    break;
                case 17:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeDark_Green);
                    break;
                case 18:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeDark_Red);
                    break;
                case 19:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeDark_TrueDark);
                    break;
                case 20:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeDark_TrueDark_Light);
                    break;
                // Index 21 maps to the same Dark_Blue style as index 16.
                case 21:
                    ui.setTheme(R.style.Theme_VK_Post_ThemeDark_Blue);
                    break;
            }
        } else {
            switch (theme_num) {
                case 0:
                    ui.setTheme(R.style.Theme_VK_Main);
                    break;
                case 1:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeGreen);
                    break;
                case 2:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeGray);
                    break;
                case 3:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeRed);
                    break;
                case 4:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeOrange);
                    break;
                case 5:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeYellow);
                    break;
                case 6:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeLemon);
                    break;
                case 7:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeLightGreen);
                    break;
                case 8:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeMint);
                    break;
                case 9:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeSkyBlue);
                    break;
                case 10:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeIndigo);
                    break;
                case 11:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeViolet);
                    break;
                case 12:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeLiliac);
                    break;
                case 13:
                    ui.setTheme(R.style.Theme_VK_Main_ThemePink);
                    break;
                case 14:
                    ui.setTheme(R.style.Theme_VK_Main_ThemePurple);
                    break;
                case 15:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeTerracotta);
                    break;
                case 16:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeDark_Blue);
                    break;
                case 17:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeDark_Green);
                    break;
                case 18:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeDark_Red);
                    break;
                case 19:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeDark_TrueDark);
                    break;
                case 20:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeDark_TrueDark_Light);
                    break;
                // As in the Post family, index 21 repeats the Dark_Blue style of index 16.
                case 21:
                    ui.setTheme(R.style.Theme_VK_Main_ThemeDark_Blue);
                    break;
            }
        }

        // The decoded launcher bitmap is cached statically and reused for every later task
        // description.
        if (appIcon == null) {
            appIcon = BitmapFactory.decodeResource(TheApp.getContext().getResources(), R.mipmap.ic_launcher);
        }

        // colorPrimary is resolved through ui, whose theme was just set, so the task color follows
        // the selected theme; the app context only turns the resolved id into a color value.
        int color = TheApp.getContext().getResources().getColor(ThemeUtils.resolveAttrResourceId(ui, R.attr.colorPrimary));

        // setTheme affects only views inflated after it, while the task description sets the
        // label, icon and color shown for this task in the recent-apps screen.
        ui.setTaskDescription(new ActivityManager.TaskDescription(TheApp.getContext().getResources().getString(R.string.app_name), appIcon, color));
    }

    /**
     * Shared across calls and activities for the life of the process; it stays null until the
     * first applyTheme call that passes the gallery check.
     */
    private static Bitmap appIcon;
}
