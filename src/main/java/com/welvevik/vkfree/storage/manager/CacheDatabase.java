package com.welvevik.vkfree.storage.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiUserFull;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import settings.AppSettings;

/**
 * The local cache the screens read before the network answers: one SQLite database, one table
 * per storage manager, every row tagged with the account it belongs to.
 */
class CacheDatabase extends SQLiteOpenHelper {
    private static final String NAME = "cache.db";
    private static final int VERSION = 2;

    /** Every table; each has an account_id column. */
    static final String[] TABLES = {
            "conversations", "notifications", "friends", "sticker_keywords", "communities",
            "messages", "posts"};

    private static CacheDatabase instance;

    private final Context context;

    private CacheDatabase(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    /** The database of the running app (a new one when the app instance changed). */
    static synchronized SQLiteDatabase get() {
        Context app = TheApp.getContext();
        if (instance == null || instance.context != app) {
            instance = new CacheDatabase(app);
        }
        return instance.getWritableDatabase();
    }

    /** The signed-in account's id, 0 when nobody is signed in. */
    static int currentAccount() {
        String id = AppSettings.getUserId();
        if (id == null) {
            return 0;
        }
        try {
            return Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Deletes what one table holds for an account. */
    static void deleteAccount(String table, int accountId) {
        get().delete(table, "account_id=?", new String[]{String.valueOf(accountId)});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE conversations (account_id INTEGER NOT NULL, peer_id INTEGER NOT NULL,"
                + " date INTEGER NOT NULL, conversation TEXT NOT NULL, authors TEXT NOT NULL,"
                + " PRIMARY KEY (account_id, peer_id))");
        db.execSQL("CREATE TABLE notifications (account_id INTEGER NOT NULL, type TEXT NOT NULL,"
                + " date INTEGER NOT NULL, notification TEXT NOT NULL, authors TEXT NOT NULL,"
                + " PRIMARY KEY (account_id, type, date))");
        db.execSQL("CREATE TABLE friends (account_id INTEGER NOT NULL, user_id INTEGER NOT NULL,"
                + " position INTEGER NOT NULL, search TEXT NOT NULL, sex INTEGER NOT NULL,"
                + " online INTEGER NOT NULL, bdate_day INTEGER NOT NULL, bdate_month INTEGER NOT NULL,"
                + " user TEXT NOT NULL, PRIMARY KEY (account_id, user_id))");
        db.execSQL("CREATE TABLE sticker_keywords (account_id INTEGER NOT NULL, word TEXT NOT NULL,"
                + " sticker_id INTEGER NOT NULL, image_url TEXT, PRIMARY KEY (account_id, word, sticker_id))");
        // Filled by the community, message and post screens of later issues.
        db.execSQL("CREATE TABLE communities (account_id INTEGER NOT NULL, item_id INTEGER NOT NULL,"
                + " data TEXT NOT NULL, PRIMARY KEY (account_id, item_id))");
        db.execSQL("CREATE TABLE messages (account_id INTEGER NOT NULL, item_id INTEGER NOT NULL,"
                + " peer_id INTEGER NOT NULL, data TEXT NOT NULL, PRIMARY KEY (account_id, item_id))");
        db.execSQL("CREATE TABLE posts (account_id INTEGER NOT NULL, item_id TEXT NOT NULL,"
                + " data TEXT NOT NULL, PRIMARY KEY (account_id, item_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A cache: start over.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * Reads an authors column: an object from author key to the API's user (key above 0) or
     * group (key below 0, the group's id negated) object. Entries that don't parse are left out.
     */
    static HashMap<Integer, AuthorHolder> readAuthors(String json) {
        HashMap<Integer, AuthorHolder> authors = new HashMap<>();
        JSONObject all;
        try {
            all = new JSONObject(json);
        } catch (Exception e) {
            return authors;
        }
        Iterator<String> keys = all.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                int id = Integer.parseInt(key);
                JSONObject author = all.getJSONObject(key);
                if (id > 0) {
                    authors.put(id, new AuthorHolder((VKApiUserFull) new VKApiUserFull().parse(author)));
                } else if (id < 0) {
                    authors.put(id, new AuthorHolder((VKApiCommunityFull) new VKApiCommunityFull().parse(author)));
                }
            } catch (Exception e) {
                // a damaged entry is left out
            }
        }
        return authors;
    }
}
