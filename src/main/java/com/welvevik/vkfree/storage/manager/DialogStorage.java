package com.welvevik.vkfree.storage.manager;

import android.database.sqlite.SQLiteDatabase;

/**
 * The local cache as a whole: what it holds for one account, or everything.
 */
public class DialogStorage {

    /** Forgets everything the cache holds for an account (a sign-out). */
    public static void clearUser(int userId) {
        SQLiteDatabase db = CacheDatabase.get();
        db.beginTransaction();
        try {
            for (String table : CacheDatabase.TABLES) {
                CacheDatabase.deleteAccount(table, userId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Empties the cache of every account (the last account signed out). */
    public static void clearAll() {
        SQLiteDatabase db = CacheDatabase.get();
        db.beginTransaction();
        try {
            for (String table : CacheDatabase.TABLES) {
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
