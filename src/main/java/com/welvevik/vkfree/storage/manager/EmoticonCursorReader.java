package com.welvevik.vkfree.storage.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.vk.sdk.api.model.VKStickerProductsArray;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import net.ApiRequest;
import settings.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Sticker hints for typed text: the account's sticker keywords (store.getStickersKeywords),
 * loaded once into the cache, and the stickers whose keyword is the text; and the stickers of a
 * sticker product.
 */
public class EmoticonCursorReader {

    /**
     * The lookup of the stickers whose keyword is the text, to run off the main thread (it loads
     * the keywords from the API the first time). The text must not be empty.
     */
    public static Callable<Cursor> createQuery(String text) throws ExceptionWithErrorCode {
        final String word = text == null ? "" : text.trim().toLowerCase(Locale.getDefault());
        if (TextUtils.isEmpty(word)) {
            throw new ExceptionWithErrorCode().setErrorMessage("no text to look up stickers for");
        }
        return new Callable<Cursor>() {
            @Override
            public Cursor call() throws ExceptionWithErrorCode {
                SQLiteDatabase db = CacheDatabase.get();
                String account = String.valueOf(CacheDatabase.currentAccount());
                if (DatabaseUtils.queryNumEntries(db, "sticker_keywords", "account_id=?", new String[]{account}) == 0) {
                    loadKeywords(db, CacheDatabase.currentAccount());
                }
                return db.rawQuery("SELECT sticker_id, image_url FROM sticker_keywords"
                        + " WHERE account_id=? AND word=? ORDER BY sticker_id", new String[]{account, word});
            }
        };
    }

    /** The sticker id of the cursor's row (a row of createQuery's lookup). */
    public static int getStickerId(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("sticker_id"));
    }

    /** The sticker image of the cursor's row. */
    public static String getImageUrl(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
    }

    /**
     * The stickers of the stored sticker product (AppSettings.getStickerProducts) with this id, as
     * rows for the read methods; none are stored before the products are loaded.
     */
    public static Callable<Cursor> queryByProductId(final int productId) throws ExceptionWithErrorCode {
        final VKStickerProductsArray products = AppSettings.getStickerProducts();
        if (products == null) {
            throw new ExceptionWithErrorCode().setErrorMessage("no sticker products loaded");
        }
        return new Callable<Cursor>() {
            @Override
            public Cursor call() {
                MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_id", "title", "image_url", "available"});
                for (VKStickerProductsArray.Product product : products) {
                    for (int i = 0; product.id == productId && product.stickers != null && i < product.stickers.length(); i++) {
                        JSONObject sticker = product.stickers.optJSONObject(i);
                        cursor.addRow(new Object[]{sticker.optInt("sticker_id"), sticker.optString("title"),
                                imageUrl(sticker.optJSONArray("images")), sticker.optBoolean("is_allowed", true) ? 1 : 0});
                    }
                }
                return cursor;
            }
        };
    }

    public static int readId(Cursor cursor) {
        return getStickerId(cursor);
    }

    public static String readTitle(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("title"));
    }

    /** The sticker's image, which its preview shows too. */
    public static String readPreviewUrl(Cursor cursor) {
        return getImageUrl(cursor);
    }

    public static String readImageUrl(Cursor cursor) {
        return getImageUrl(cursor);
    }

    /** Whether the user may send the sticker. */
    public static boolean readAvailable(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("available")) == 1;
    }

    /** Loads the account's sticker keywords from the API into the cache. */
    private static void loadKeywords(SQLiteDatabase db, int account) throws ExceptionWithErrorCode {
        HashMap<String, Object> params = new HashMap<>();
        params.put("all_products", 0);
        params.put("need_stickers", 1);
        Object answer = new ApiRequest<Object>("store.getStickersKeywords", params, null).call();
        JSONArray dictionary = answer instanceof JSONObject ? ((JSONObject) answer).optJSONArray("dictionary") : null;
        if (dictionary == null) {
            return;
        }
        db.beginTransaction();
        try {
            for (int i = 0; i < dictionary.length(); i++) {
                JSONObject entry = dictionary.optJSONObject(i);
                JSONArray words = entry != null ? entry.optJSONArray("words") : null;
                JSONArray stickers = entry != null ? entry.optJSONArray("user_stickers") : null;
                if (words == null || stickers == null) {
                    continue;
                }
                for (int s = 0; s < stickers.length(); s++) {
                    JSONObject sticker = stickers.optJSONObject(s);
                    if (sticker == null || sticker.optInt("sticker_id") == 0) {
                        continue;
                    }
                    String url = imageUrl(sticker.optJSONArray("images"));
                    for (int w = 0; w < words.length(); w++) {
                        ContentValues values = new ContentValues();
                        values.put("account_id", account);
                        values.put("word", words.optString(w).toLowerCase(Locale.getDefault()));
                        values.put("sticker_id", sticker.optInt("sticker_id"));
                        values.put("image_url", url);
                        db.insertWithOnConflict("sticker_keywords", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The smallest image at least 128 pixels wide, else the widest. */
    private static String imageUrl(JSONArray images) {
        String best = null;
        int bestWidth = 0;
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            if (image == null) {
                continue;
            }
            int width = image.optInt("width");
            boolean better = best == null
                    || (width >= 128 && (bestWidth < 128 || width < bestWidth))
                    || (bestWidth < 128 && width > bestWidth);
            if (better) {
                best = image.optString("url");
                bestWidth = width;
            }
        }
        return best;
    }
}
