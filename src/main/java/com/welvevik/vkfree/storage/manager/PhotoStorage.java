package com.welvevik.vkfree.storage.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vk.sdk.api.model.VKApiCommunityArray;
import com.vk.sdk.api.model.VKApiCommunityFull;

/**
 * The signed-in account's communities as last loaded (table communities of the cache).
 */
public class PhotoStorage {

    /** Forgets the communities stored for an account. */
    public static void clearUser(int userId) {
        CacheDatabase.deleteAccount("communities", userId);
    }

    /** Keeps the account's communities (the API's objects) in place of those stored before. */
    public static void saveCommunities(VKApiCommunityArray communities) {
        SQLiteDatabase db = CacheDatabase.get();
        int account = CacheDatabase.currentAccount();
        db.beginTransaction();
        try {
            CacheDatabase.deleteAccount("communities", account);
            for (VKApiCommunityFull community : communities) {
                if (community.fields != null) {
                    ContentValues values = new ContentValues();
                    values.put("account_id", account);
                    values.put("item_id", community.id);
                    values.put("data", community.fields.toString());
                    db.insertWithOnConflict("communities", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The stored groups and pages (column data), those the user manages when moderated. */
    public static Cursor getGroupsCursor(boolean moderated) {
        return query("<>", moderated);
    }

    /** The stored events (column data), those the user manages when moderated. */
    public static Cursor getEventsCursor(boolean moderated) {
        return query("=", moderated);
    }

    private static Cursor query(String eventType, boolean moderated) {
        return CacheDatabase.get().rawQuery("SELECT data FROM communities WHERE account_id=?"
                        + " AND json_extract(data, '$.type') " + eventType + " 'event'"
                        + (moderated ? " AND json_extract(data, '$.is_admin') = 1" : "") + " ORDER BY rowid",
                new String[]{String.valueOf(CacheDatabase.currentAccount())});
    }
}
