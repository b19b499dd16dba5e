/*
 * Reads and writes the app's settings in one private preferences file named "settings", through
 * small typed helpers that each open an editor, put values and save. Values that must change
 * together, such as a list setting and the revision counter, or the birthday day and its count, go
 * through one editor so they are saved as one. The start-up helpers checkAppVersion,
 * checkDefaults, migrateSettings and the session resets commit when they write, and clear()
 * empties the whole file. Some keys are written by more than one setter, such as
 * invisible_warning.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import android.media.RingtoneManager;
import android.net.Uri;

import api.ApiRequests;
import com.vk.sdk.api.model.VKApiInfo;
import com.vk.sdk.api.model.VKStickerProductsArray;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.Draft;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings, kept in its preferences. Setters take a second flag: true writes at once
 * (commit), false in the background (apply).
 */
public class AppSettings {
    /** Keys under these prefixes live for one run of the app and are cleared at its start. */
    private static final String SESSION_FLAG = "session.flag.";
    /**
     * resetSessionState removes every key that starts with this prefix.
     */
    private static final String SESSION_STATE = "session.state.";
    /** The version of the settings' layout; migrateSettings brings older ones up to it. */
    private static final int SETTINGS_VERSION = 1;

    /**
     * Every accessor fetches the store through here, so all of them share the same private file.
     */
    private static SharedPreferences prefs() {
        return TheApp.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * commit blocks until the write is done, and its success result is dropped. apply returns at
     * once, but later reads in the process already see the new value.
     */
    private static void save(SharedPreferences.Editor editor, boolean now) {
        if (now) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * def comes back when the key was never written or has been removed.
     */
    private static boolean bool(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private static void putBool(String key, boolean value, boolean now) {
        save(prefs().edit().putBoolean(key, value), now);
    }

    private static int integer(String key, int def) {
        return prefs().getInt(key, def);
    }

    private static void putInt(String key, int value, boolean now) {
        save(prefs().edit().putInt(key, value), now);
    }

    /**
     * A null value removes the key, which is how the draft, info, pin and background setters erase
     * entries.
     */
    private static void putString(String key, String value, boolean now) {
        save(prefs().edit().putString(key, value), now);
    }

    /** The store itself, for screens that follow its changes. */
    public static SharedPreferences getPreferences() {
        return prefs();
    }

    /** Forgets every setting (a sign-out of the last account). */
    public static void clear() {
        // Commits, so the file is empty before the call returns.
        save(prefs().edit().clear(), true);
    }

    public static String getUserId() {
        return prefs().getString("user_id", null);
    }

    /** The order comments are shown in: "asc" (oldest first, the default) or "desc". */
    public static String getCommentsSortOrder() {
        return prefs().getString("comments_sort", "asc");
    }

    /** The last counters and profile the drawer loaded, shown until the next load. */
    public static VKApiInfo getUserInfo() {
        // Null when nothing was ever stored or setInfo removed it.
        String json = prefs().getString("user_info", null);
        if (json == null) {
            return null;
        }
        try {
            // Stored text that doesn't parse gives null instead of an exception.
            return (VKApiInfo) new VKApiInfo().parse(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The account's sticker products as last loaded (ApiRequests.getTagName); null before. */
    public static VKStickerProductsArray getStickerProducts() {
        String json = prefs().getString("sticker_products", null);
        try {
            return json == null ? null : new VKStickerProductsArray().parse(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static void setStickerProducts(String json) {
        // The text is stored as given and is parsed again on every getStickerProducts read.
        putString("sticker_products", json, true);
    }

    public static void setInfo(VKApiInfo info, boolean now) {
        // The raw fields JSON is what getUserInfo parses back. A null info, or one without fields,
        // removes the key.
        putString("user_info", info == null || info.fields == null ? null : info.fields.toString(), now);
    }

    public static Draft loadDraft(String draftKey) {
        // Each draft has its own key, "draft." followed by draftKey, e.g. "draft.abc" for the key
        // "abc".
        String json = prefs().getString("draft." + draftKey, null);
        try {
            return json == null ? null : new Draft(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** An empty draft removes the stored one. */
    public static void saveDraft(Draft draft, String draftKey, boolean now) {
        // A null draft removes the key too.
        putString("draft." + draftKey, draft == null || draft.isEmpty() ? null : draft.toJson().toString(), now);
    }

    /** Where a downloaded file was saved, by its key; the default one is the last chosen folder. */
    public static void saveFileUrl(String key, String fileUrl, boolean now) {
        putString("file_url." + key, fileUrl, now);
    }

    public static void saveDefaultFileUrl(String fileUrl, boolean now) {
        putString("file_url.default", fileUrl, now);
    }

    public static Set<String> getStarredDialogIds() {
        // A copy, since a set returned by SharedPreferences must not be modified. Callers may edit
        // this one and pass it back to setStarredDialogIds.
        return new HashSet<>(prefs().getStringSet("starred_dialogs", new HashSet<String>()));
    }

    public static void setStarredDialogIds(Set<String> ids, boolean now) {
        // Replaces the whole stored set with ids.
        save(prefs().edit().putStringSet("starred_dialogs", ids), now);
    }

    /** The birthdays of the day whose start is given; -1 when not counted for that day yet. */
    public static int getBirthdaysCount(long dayInMillis) {
        // The count only belongs to the stored day. With day D stored and count 2, asking for D
        // gives 2 and any other day gives -1.
        return prefs().getLong("birthdays_day", -1) == dayInMillis ? integer("birthdays_count", -1) : -1;
    }

    public static void setBirthdaysCount(long dayInMillis, int count) {
        // Day and count are saved in one editor, so a reader never sees a count from one day
        // paired with another day.
        save(prefs().edit().putLong("birthdays_day", dayInMillis).putInt("birthdays_count", count), false);
    }

    /** The birthdays the user has not looked at yet (the birthdays screen sets 0). */
    public static void setBirthdaysCount(int count) {
        // The stored day is kept, so the same day now reads this count, e.g. 0 after the screen
        // was seen.
        putInt("birthdays_count", count, false);
    }

    public static void clearBirthdaysCount() {
        // Removes both keys, so every day reads -1 until the next count.
        save(prefs().edit().remove("birthdays_day").remove("birthdays_count"), false);
    }

    /** Night lasts from the night-theme start to its end, over midnight ("HH:mm" each). */
    public static boolean isNightTime(int hours, int minutes) {
        // Minutes since midnight, e.g. 23:30 gives 1410.
        int now = hours * 60 + minutes;
        // Night starts when the day theme ends and ends when the day theme starts. With the
        // defaults, start is 22:00 (1320) and end is 07:00 (420).
        int start = minutesOf(getDayThemeEnd());
        int end = minutesOf(getDayThemeStart());
        // When start is after end the range wraps over midnight. 1410 is at least 1320, so 23:30
        // is night, while 12:00 (720) matches neither side and is day.
        return start <= end ? now >= start && now < end : now >= start || now < end;
    }

    private static int minutesOf(String time) {
        // Expects "HH:mm"; another form throws NumberFormatException or
        // ArrayIndexOutOfBoundsException. "07:30" gives 450.
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    public static String getDayThemeStart() {
        return prefs().getString("day_theme_start", "07:00");
    }

    public static void setDayThemeStart(String time, boolean now) {
        putString("day_theme_start", time, now);
    }

    public static String getDayThemeEnd() {
        return prefs().getString("day_theme_end", "22:00");
    }

    public static void setDayThemeEnd(String time, boolean now) {
        putString("day_theme_end", time, now);
    }

    /** The app's language: 0 the system's, then the entries of the language list. */
    public static int getLanguage(Context context) {
        return integer("language_index", 0);
    }

    public static void setLanguage(Context context, Integer index, boolean now) {
        // index must be a position in language_tags. The index and its tag are saved together in
        // one editor.
        String[] tags = context.getResources().getStringArray(R.array.language_tags);
        save(prefs().edit().putInt("language_index", index).putString("language", tags[index]), now);
    }

    public static Uri getNotificationSoundUri() {
        String uri = prefs().getString("notification_sound_uri", null);
        // When no sound was chosen, the system's default notification sound is used.
        return uri == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(uri);
    }

    public static void setNotificationSoundUri(String uri, boolean now) {
        putString("notification_sound_uri", uri, now);
    }

    /** Counts changes of the settings that lists depend on, so a list can tell it must reload. */
    public static int getRevision() {
        return integer("revision", 0);
    }

    private static void bumpRevision(SharedPreferences.Editor editor) {
        // Reads the current count and puts count+1 into the caller's editor, e.g. 3 becomes 4. The
        // setting and its revision are then saved together.
        editor.putInt("revision", getRevision() + 1);
    }

    public static void setFilterPosts(boolean value, boolean now) {
        SharedPreferences.Editor editor = prefs().edit().putBoolean("filter_posts", value);
        bumpRevision(editor);
        save(editor, now);
    }

    public static void setFriendsOrder(int order, boolean now) {
        SharedPreferences.Editor editor = prefs().edit().putInt("friends_order", order);
        bumpRevision(editor);
        save(editor, now);
    }

    public static void setServerTimeDelta(long delta, boolean now) {
        // The delta is in milliseconds and is added to the device clock by getCurrentTimeMillis.
        // It is positive when the server runs ahead, e.g. 1500 turns 1,000,000 into 1,001,500.
        save(prefs().edit().putLong("server_time_delta", delta), now);
    }

    /** The server's clock: this device's time with the kept difference to the server's. */
    public static long getCurrentTimeMillis() { return System.currentTimeMillis() + prefs().getLong("server_time_delta", 0L); }

    /** The video quality the player starts with ("240" to "1080", "hls"); null until one is chosen. */
    public static String getVideoQuality() { return prefs().getString("video_quality", null); }
    public static void setVideoQuality(String quality, boolean now) { putString("video_quality", quality, now); }
    public static String getBackgroundImageUrl() { return prefs().getString("background_image_url", null); }
    public static int getFriendsOrder() { return integer("friends_order", 0); }
    public static int getLaunchCount() { return integer("launch_count", 0); }
    public static void setLaunchCount(int count, boolean now) { putInt("launch_count", count, now); }
    public static int getNewsFilter() { return integer("news_filter", 0); }
    public static void setNewsFilter(int filter, boolean now) { putInt("news_filter", filter, now); }
    public static int getNotificationFlags() { return integer("notification_flags", 0xFF); }
    public static void setNotificationFlags(Integer flags, boolean now) { putInt("notification_flags", flags, now); }
    public static int getNotifyPrivacy() { return integer("notify_privacy", 0); }
    public static void setNotifyPrivacy(Integer value, boolean now) { putInt("notify_privacy", value, now); }
    public static int getOnlineToggleMode() { return integer("online_toggle_mode", 0); }
    public static int getSideMenuMode() { return integer("side_menu_mode", 0); }
    public static void setSideMenuMode(Integer mode, boolean now) { putInt("side_menu_mode", mode, now); }
    public static int getStartScreen() { return integer("start_screen", 0); }
    public static void setStartScreen(int index, boolean now) { putInt("start_screen", index, now); }
    /** The theme picked in the theme dialog, as its id (the index ThemeUtils applies). */
    public static int getTheme() { return getThemeIndex(); }
    public static int getThemeId() { return integer("theme_id", 19); }
    public static void setThemeId(int id, boolean now) { putInt("theme_id", id, now); }
    public static void setThemeIndex(int index, boolean now) { putInt("theme_index", index, now); }
    public static boolean hideDialogsInInvisibleMode() { return bool("hide_dialogs_invisible", false); }
    public static boolean isAndroidInviteShown() { return bool("android_invite_shown", false); }
    public static boolean isAstroItemOpened() { return bool("astro_item_opened", false); }
    public static void setAstroItemOpened(boolean value, boolean now) { putBool("astro_item_opened", value, now); }
    public static boolean isBackgroundImageEnabled() { return bool("background_image", false); }
    public static void setBackgroundImageEnabled(boolean value, boolean now) { putBool("background_image", value, now); }
    public static boolean isBackgroundTransparent() { return bool("background_transparent", false); }
    public static void setBackgroundTransparent(boolean value, boolean now) { putBool("background_transparent", value, now); }
    public static boolean isBirthdaysCountEnabled() { return bool("birthdays_count_enabled", true); }
    public static boolean isChatWithBot() { return bool("chat_with_bot", false); }
    public static void setChatWithBot(boolean value, boolean now) { putBool("chat_with_bot", value, now); }
    public static boolean isCustomRefreshAvailable() { return bool("custom_refresh_available", false); }
    public static boolean isCustomRefreshEnabled() { return bool("custom_refresh", false); }
    public static boolean isDayMode() { return bool("day_mode", false); }
    public static void setDayMode(boolean value, boolean now) { putBool("day_mode", value, now); }
    public static boolean isDayThemeAlways() { return bool("day_theme_always", false); }
    public static boolean isFabEnabled() { return bool("fab_enabled", true); }
    public static boolean isFilterPosts() { return bool("filter_posts", false); }
    public static boolean isFingerprintEnabled() { return bool("fingerprint", false); }
    public static boolean isForeverOnline() { return bool("forever_online", false); }
    public static void setForeverOnline(boolean value, boolean now) { putBool("forever_online", value, now); }
    public static boolean isHoroscopeDialogShown() { return bool("horoscope_dialog_shown", false); }
    public static void setHoroscopeDialogShown(boolean value, boolean now) { putBool("horoscope_dialog_shown", value, now); }
    public static boolean isInvisible() { return bool("invisible", false); }
    public static void setInvisible(boolean value, boolean now) { putBool("invisible", value, now); }
    public static boolean isInvisibleMode() { return bool("invisible_mode", false); }
    public static void setInvisibleMode(boolean value, boolean now) { putBool("invisible_mode", value, now); }
    /**
     * Same key as setDialogEnabled, so the two setters change one value.
     */
    public static boolean isInvisibleWarning() { return bool("invisible_warning", true); }
    public static void setInvisibleWarning(boolean value, boolean now) { putBool("invisible_warning", value, now); }
    public static boolean isInviteShown() { return bool("invite_shown", false); }
    public static boolean isLoadNews() { return bool("load_news", true); }
    public static void setLoadNews(boolean value, boolean now) { putBool("load_news", value, now); }
    public static boolean isMarkAsRead() { return bool("mark_as_read", true); }
    public static void setMarkAsRead(boolean value, boolean now) { putBool("mark_as_read", value, now); }
    public static boolean isMessagesFabEnabled() { return bool("messages_fab_enabled", true); }
    public static boolean isNavHintVisible() { return bool("nav_hint_visible", true); }
    public static void setNavHintVisible(boolean value, boolean now) { putBool("nav_hint_visible", value, now); }
    public static boolean isNightModeEnabled() { return bool("night_mode", false); }
    public static void setNightModeEnabled(boolean value, boolean now) { putBool("night_mode", value, now); }
    public static boolean isNightModeForced() { return bool("night_mode_forced", false); }
    public static boolean isNotificationsEnabled() { return bool("notifications_enabled", true); }
    public static void setNotificationsEnabled(boolean value, boolean now) { putBool("notifications_enabled", value, now); }
    public static boolean isNotificationSoundEnabled() { return bool("notification_sound", true); }
    public static void setNotificationSoundEnabled(boolean value, boolean now) { putBool("notification_sound", value, now); }
    public static boolean isNotificationSoundSilent() { return bool("notification_sound_silent", false); }
    public static void setNotificationSoundSilent(boolean value, boolean now) { putBool("notification_sound_silent", value, now); }
    public static boolean isOptimizeImages() { return bool("optimize_images", false); }
    public static void setOptimizeImages(boolean value, boolean now) { putBool("optimize_images", value, now); }
    public static boolean isRateDialogShown() { return bool("rate_dialog_shown", false); }
    public static void setRateDialogShown(boolean value, boolean now) { putBool("rate_dialog_shown", value, now); }
    public static boolean isRatingHidden() { return bool("rating_hidden", false); }
    public static boolean isSeparateImageEnabled() { return bool("separate_image", false); }
    public static void setSeparateImageEnabled(boolean value, boolean now) { putBool("separate_image", value, now); }
    public static boolean isVibrateEnabled() { return bool("vibrate", true); }
    public static void setVibrateEnabled(boolean value, boolean now) { putBool("vibrate", value, now); }

    public static String getAccountId() {
        return prefs().getString("account_id", null);
    }

    public static String getPinCode() {
        return prefs().getString("pin_code", null);
    }

    public static String getPin() {
        // Same key and value as getPinCode.
        return getPinCode();
    }

    /** A PIN locks the signed-in account: the start asks for it while the account id is stored. */
    public static void setPin(String pin, boolean now) {
        // One editor. A null pin removes both the pin and the account id; otherwise the account id
        // is read from ApiRequests at the moment of the call.
        save(prefs().edit().putString("pin_code", pin).putString("account_id", pin == null ? null : ApiRequests.getInstance().getAccountId()), now);
    }

    /** The fingerprint unlock beside the PIN. */
    public static void setPinOption(boolean fingerprint, boolean now) {
        // Only the flag is stored, under the key isFingerprintEnabled reads.
        putBool("fingerprint", fingerprint, now);
    }

    public static String getPushToken() {
        return prefs().getString("push_token", null);
    }

    public static void setPushToken(String token, boolean now) {
        // SendMessageCommand calls this only after account.registerDevice returned.
        save(prefs().edit().putString("push_token", token), now);
    }

    public static int getThemeIndex() {
        // Defaults to 0, the same value checkDefaults writes.
        return prefs().getInt("theme_index", 0);
    }

    /** 0 syncs the data once a day at the start. */
    public static int getSyncMode() {
        return prefs().getInt("sync_mode", 0);
    }

    public static long getLastSyncTime() {
        // 0 until the first sync. DataSyncTask sets it after loadData returns.
        return prefs().getLong("last_sync_time", 0);
    }

    public static void setLastSyncTime(long time) {
        // Always committed at once, unlike most setters that let the caller choose.
        save(prefs().edit().putLong("last_sync_time", time), true);
    }

    public static void setUserId(String userId, boolean now) {
        save(prefs().edit().putString("user_id", userId), now);
    }

    /** The "do not show again" choice of the invisible-mode warning. */
    public static void setDialogEnabled(boolean enabled, boolean now) {
        // The same key as setInvisibleWarning, so showing the warning again and this choice are
        // one value.
        save(prefs().edit().putBoolean("invisible_warning", enabled), now);
    }

    /** The web session's cookies, as the web pages last left them. */
    public static String getCookies() {
        return prefs().getString("cookies", null);
    }

    public static void setCookies(String cookies, boolean now) {
        save(prefs().edit().putString("cookies", cookies), now);
    }

    public static void updateLaunchCount() {
        // Read-then-write increment, e.g. 4 becomes 5, committed at once.
        save(prefs().edit().putInt("launch_count", prefs().getInt("launch_count", 0) + 1), true);
    }

    public static void updateLastLaunchTime() {
        // Uses the device clock, not the server-adjusted getCurrentTimeMillis.
        save(prefs().edit().putLong("last_launch_time", System.currentTimeMillis()), true);
    }

    /** Records the installed version; an update keeps the one it replaced. */
    public static void checkAppVersion() {
        int current;
        try {
            Context context = TheApp.getContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            current = info.versionCode;
        } catch (Exception e) {
            // If the package info can't be read, the stored versions are left untouched.
            return;
        }
        // 0 when no version was ever recorded, so the first run stores 0 as the previous version.
        int stored = prefs().getInt("app_version", 0);
        if (stored != current) {
            // Both values are written in one editor and only when the version changed, so repeated
            // starts of the same build write nothing.
            save(prefs().edit().putInt("previous_app_version", stored).putInt("app_version", current), true);
        }
    }

    /** Writes the default of each setting the app reads that has no value yet. */
    public static void checkDefaults() {
        SharedPreferences p = prefs();
        SharedPreferences.Editor editor = p.edit();
        // The contains checks keep choices the user already made. Each value matches its getter's
        // default: theme_index 0, sync_mode 0, invisible_warning true.
        if (!p.contains("theme_index")) {
            editor.putInt("theme_index", 0);
        }
        if (!p.contains("sync_mode")) {
            editor.putInt("sync_mode", 0);
        }
        if (!p.contains("invisible_warning")) {
            editor.putBoolean("invisible_warning", true);
        }
        // Commits even when nothing was added.
        save(editor, true);
    }

    /** Brings settings written by an older version up to the current layout. */
    public static void migrateSettings() {
        // A store without "settings_version" reads 0 and so counts as older. At present only the
        // version number is written.
        if (prefs().getInt("settings_version", 0) < SETTINGS_VERSION) {
            save(prefs().edit().putInt("settings_version", SETTINGS_VERSION), true);
        }
    }

    public static void resetSessionFlags() {
        removePrefix(SESSION_FLAG);
    }

    public static void resetSessionState() {
        removePrefix(SESSION_STATE);
    }

    private static void removePrefix(String prefix) {
        SharedPreferences p = prefs();
        SharedPreferences.Editor editor = p.edit();
        // Iterates over getAll's view of the keys and queues each matching removal in one editor.
        // With the prefix "session.flag.", "session.flag.x" goes and other keys stay.
        for (String key : p.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        // Committed at once, so the removed keys are gone before the app goes on.
        save(editor, true);
    }

    // ---- messages
    /** Opening a chat, or a message arriving in the open chat, marks it read. */
    public static boolean isAutoReadEnabled() { return bool("auto_read", true); }
    /**
     * 0 when no bot user has been set.
     */
    public static int getBotUserId() { return integer("bot_user_id", 0); }
    public static void setBotUserId(int userId, boolean now) { putInt("bot_user_id", userId, now); }
    public static void setBotChatVisible(boolean visible, boolean now) { putBool("bot_chat_visible", visible, now); }
    public static boolean isChatBackgroundEnabled() { return bool("chat_background", false); }
    /** A chat's own background picture (by peer id), or null. */
    public static String getChatBackground(String peerId) { return prefs().getString("chat_background." + peerId, null); }
    /**
     * Each peer has its own key, "chat_background." followed by peerId. A null url removes it.
     */
    public static void setChatBackground(String peerId, String url, boolean now) { putString("chat_background." + peerId, url, now); }
    /**
     * The fallback picture, kept under the key "chat_background.default".
     */
    public static String getDefaultChatBackground() { return prefs().getString("chat_background.default", null); }
    public static boolean isTransparentBubbles() { return bool("transparent_bubbles", false); }
    public static void setTransparentBubbles(boolean value, boolean now) { putBool("transparent_bubbles", value, now); }
    /** Whether premium was bought; only the purchase sets it. */
    public static boolean isPremium() { return bool("premium", false); }
    /** Set from the store's purchase history only (PurchaseHistoryTask). */
    public static void setPremium(boolean value) { putBool("premium", value, true); }
}
