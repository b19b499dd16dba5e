/*
 * Creates the provider's SQLite file, provider.db, by running one CREATE TABLE statement for each
 * entry of TABLES when the file is first opened.
 */
package com.welvevik.vkfree.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * VKProvider's database: a table for each of its URIs with the columns the provider names, every
 * row tagged with the account it belongs to (account_name).
 */
class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Each entry is the text after "CREATE TABLE": a name and a column list. Most tables key on an
     * item id together with account_name, so one item can be stored once for each account; profile
     * keys on profile_id alone, and the _id tables use an INTEGER PRIMARY KEY, which SQLite makes
     * the rowid.
     */
    private static final String[] TABLES = {
            "friends (friend_id TEXT, friend_first_name TEXT, friend_last_name TEXT, friend_avatar TEXT,"
                    + " friend_online INTEGER, friend_last_seen INTEGER, friend_order INTEGER, friend_platform INTEGER,"
                    + " friend_sex INTEGER, friend_bdate TEXT, friend_bdate_month INTEGER, friend_bdate_day INTEGER,"
                    + " friend_suggest TEXT, account_name TEXT, PRIMARY KEY (friend_id, account_name))",
            "news (news_id TEXT, account_name TEXT, PRIMARY KEY (news_id, account_name))",
            "profile (profile_id TEXT PRIMARY KEY, account_name TEXT)",
            "communities (community_id TEXT, account_name TEXT, PRIMARY KEY (community_id, account_name))",
            "photos (photo_id TEXT, account_name TEXT, PRIMARY KEY (photo_id, account_name))",
            "albums (album_id TEXT, account_name TEXT, PRIMARY KEY (album_id, account_name))",
            "messages_profiles (dialog_id TEXT, account_name TEXT, PRIMARY KEY (dialog_id, account_name))",
            "messages (message_id TEXT, account_name TEXT, PRIMARY KEY (message_id, account_name))",
            "feedback (feedback_id TEXT, account_name TEXT, PRIMARY KEY (feedback_id, account_name))",
            "dialogs (dialog_id TEXT, account_name TEXT, PRIMARY KEY (dialog_id, account_name))",
            "dialog_stats (_id INTEGER PRIMARY KEY, time INTEGER, type INTEGER, words_in INTEGER,"
                    + " words_out INTEGER, account_name TEXT)",
            "stickers (_id INTEGER PRIMARY KEY, url_bg TEXT, account_name TEXT)",
            "stickers_hints (_id INTEGER PRIMARY KEY, account_name TEXT)",
            "stickers_to_hints (_id INTEGER PRIMARY KEY, sticker_id INTEGER, hint_id INTEGER, account_name TEXT)"};

    DatabaseHelper(Context context) {
        // SQLiteOpenHelper calls onCreate when the file's stored version is 0 and onUpgrade when
        // it is below this 1; the null factory gives the default cursors.
        super(context, "provider.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            // SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves
            // no tables and the version unset.
            db.execSQL("CREATE TABLE " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
