package com.welvevik.vkfree.utils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * String helpers.
 */
public class StringUtils {
    /**
     * The values the remote config answers with until it has fetched its own: one entry per key the
     * app reads from it.
     */
    public static Map<String, Object> getRemoteConfigDefaults() {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(KEY_BOT_CHAT_AVAILABLE, false);
        return defaults;
    }

    /** Remote config key: whether the settings offer the chat with the bot. */
    private static final String KEY_BOT_CHAT_AVAILABLE = "bot_chat_available";

    /** Whether the remote config offers the chat with the bot (off unless it says so). */
    public static boolean isBotChatAvailable() {
        return FirebaseRemoteConfig.getInstance().getBoolean(KEY_BOT_CHAT_AVAILABLE);
    }

    /** Whether the two strings are equal; two nulls are equal, a null and a string are not. */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A remote config flag: its value among the remote config values, or defaultValue when the
     * key has none (or holds no boolean).
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        // The remote config holds a value only for a key that has a default.
        if (!getRemoteConfigDefaults().containsKey(key)) {
            return defaultValue;
        }
        return FirebaseRemoteConfig.getInstance().getBoolean(key);
    }

    // ---- the store's products (the premium screen) and what the user has paid for

    private static final String SKU_AD_REMOVAL = "premium.ad_removal";
    private static final String SKU_MULTI_USER = "premium.multi_user";
    private static final String SKU_PASSWORD_PROTECTION = "premium.password_protection";
    private static final String SKU_THEMES = "premium.themes";
    private static final String SKU_SUPER_PACK = "premium.super_pack";

    private static android.content.SharedPreferences billing() {
        return com.welvevik.vkfree.TheApp.getContext().getSharedPreferences("billing", android.content.Context.MODE_PRIVATE);
    }

    public static String getAdRemovalSku() { return SKU_AD_REMOVAL; }
    public static String getMultiUserSku() { return SKU_MULTI_USER; }
    public static String getPasswordProtectionSku() { return SKU_PASSWORD_PROTECTION; }
    public static String getThemesSku() { return SKU_THEMES; }
    public static String getSuperPackSku() { return SKU_SUPER_PACK; }

    public static String[] getAllSkus() {
        return new String[]{SKU_AD_REMOVAL, SKU_MULTI_USER, SKU_PASSWORD_PROTECTION, SKU_THEMES, SKU_SUPER_PACK};
    }

    /** Whether the user bought premium (the super pack); the store's purchase history sets it. */
    public static boolean isPremiumUser() { return settings.AppSettings.isPremium(); }

    /** Whether the product was paid for, or (orPremium) comes with premium. */
    private static boolean isPurchased(String sku, boolean orPremium) {
        return billing().getBoolean("purchased." + sku, false) || (orPremium && isPremiumUser());
    }

    public static boolean isAdRemovalPurchased(boolean orPremium) { return isPurchased(SKU_AD_REMOVAL, orPremium); }
    public static boolean isMultiUserPurchased(boolean orPremium) { return isPurchased(SKU_MULTI_USER, orPremium); }
    public static boolean isPasswordProtectionPurchased(boolean orPremium) { return isPurchased(SKU_PASSWORD_PROTECTION, orPremium); }
    public static boolean isThemesPurchased(boolean orPremium) { return isPurchased(SKU_THEMES, orPremium); }

    public static void setPurchased(String sku, boolean purchased) {
        billing().edit().putBoolean("purchased." + sku, purchased).apply();
    }

    /** The product's price as the store gave it, and the kind of price ("one-time purchase"). */
    public static String getPrice(String sku) { return billing().getString("price." + sku, ""); }
    public static String getPriceDescription(String sku) { return billing().getString("price_description." + sku, ""); }

    public static void setPrice(String sku, String price, String description) {
        billing().edit().putString("price." + sku, price).putString("price_description." + sku, description).apply();
    }
}
