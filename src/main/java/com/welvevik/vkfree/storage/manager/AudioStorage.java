package com.welvevik.vkfree.storage.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vk.sdk.api.model.VKApiNotification;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * The signed-in account's notifications (the feedback list) as last loaded, newest first, with
 * the authors each one shows. Only the newest KEEP rows of an account are kept.
 */
public class AudioStorage {
    private static final int KEEP = 100;

    /** One notification of the list and its authors by author id. */
    public static class CachedNotification {
        public final VKApiNotification notification;
        /** Users by id, groups by their negated id. */
        public final HashMap<Integer, AuthorHolder> authors;
        /** The notification and authors as the API gave them, for the cache. */
        final String notificationJson;
        final String authorsJson;

        /**
         * A notification from the API's item and an authors object (author key to the API's
         * user or group object, groups under their negated id).
         */
        public CachedNotification(JSONObject notification, JSONObject authors) throws JSONException {
            this(notification.toString(), authors.toString());
        }

        /** The notification of the cursor's row (a row of getCursor). */
        public CachedNotification(Cursor cursor) {
            this(cursor.getString(cursor.getColumnIndexOrThrow("notification")),
                    cursor.getString(cursor.getColumnIndexOrThrow("authors")));
        }

        private CachedNotification(String notificationJson, String authorsJson) {
            this.notificationJson = notificationJson;
            this.authorsJson = authorsJson;
            VKApiNotification parsed = new VKApiNotification();
            try {
                parsed.parse(new JSONObject(notificationJson));
            } catch (Exception e) {
                // a damaged row gives an empty notification
            }
            this.notification = parsed;
            this.authors = CacheDatabase.readAuthors(authorsJson);
        }
    }

    /** Stores notifications for the signed-in account, replacing those of the same type and date. */
    public static void save(List<CachedNotification> notifications) {
        SQLiteDatabase db = CacheDatabase.get();
        int account = CacheDatabase.currentAccount();
        db.beginTransaction();
        try {
            for (CachedNotification item : notifications) {
                JSONObject json;
                try {
                    json = new JSONObject(item.notificationJson);
                } catch (JSONException e) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("account_id", account);
                values.put("type", json.optString("type"));
                values.put("date", json.optLong("date"));
                values.put("notification", item.notificationJson);
                values.put("authors", item.authorsJson);
                db.insertWithOnConflict("notifications", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // keep the newest KEEP
            db.execSQL("DELETE FROM notifications WHERE account_id=? AND rowid NOT IN"
                    + " (SELECT rowid FROM notifications WHERE account_id=? ORDER BY date DESC LIMIT " + KEEP + ")",
                    new Object[]{account, account});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The stored notifications of the signed-in account, newest first, skipping the first offset. */
    public static Cursor getCursor(int offset) {
        return CacheDatabase.get().rawQuery(
                "SELECT notification, authors FROM notifications WHERE account_id=?"
                        + " ORDER BY date DESC LIMIT -1 OFFSET ?",
                new String[]{String.valueOf(CacheDatabase.currentAccount()), String.valueOf(offset)});
    }

    /** Forgets the notifications stored for an account. */
    public static void clearUser(int userId) {
        CacheDatabase.deleteAccount("notifications", userId);
    }
}
