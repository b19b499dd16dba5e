package com.welvevik.vkfree.storage.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vk.sdk.api.model.VKApiMessage;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;

import org.json.JSONObject;

import java.util.HashMap;

import util.UserFormatter;

/**
 * The messages of the signed-in account's conversations as last loaded (table messages of the
 * cache), each as the API's message object, kept by its conversation.
 */
public class DocumentStorage {

    /** Stores a message the server gave (one parsed from its JSON); others are skipped. */
    public static void saveMessage(VKApiMessage message) {
        if (message == null || message.fields == null || message.id <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("account_id", CacheDatabase.currentAccount());
        values.put("item_id", message.id);
        values.put("peer_id", message.peer_id);
        values.put("data", message.fields.toString());
        CacheDatabase.get().insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored messages of a conversation, oldest first. */
    public static Cursor queryMessages(int peerId, boolean isChat) {
        return CacheDatabase.get().rawQuery("SELECT data FROM messages WHERE account_id=? AND peer_id=? ORDER BY item_id",
                new String[]{String.valueOf(CacheDatabase.currentAccount()), String.valueOf(UserFormatter.toPeerId(peerId, isChat))});
    }

    /** The message of the cursor's row; null when it doesn't parse. */
    public static VKApiMessage readMessage(Cursor cursor) {
        try {
            return new VKApiMessage().parse(new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("data"))));
        } catch (Exception e) {
            return null;
        }
    }

    /** The authors stored with the conversation in the conversation list; null when it isn't stored. */
    public static HashMap<Integer, AuthorHolder> loadAuthors(int peerId, boolean isChat) {
        try (Cursor cursor = CacheDatabase.get().rawQuery("SELECT authors FROM conversations WHERE account_id=? AND peer_id=?",
                new String[]{String.valueOf(CacheDatabase.currentAccount()), String.valueOf(UserFormatter.toPeerId(peerId, isChat))})) {
            return cursor.moveToFirst() ? CacheDatabase.readAuthors(cursor.getString(0)) : null;
        }
    }

    public static void deleteMessage(int messageId) {
        CacheDatabase.get().delete("messages", "account_id=? AND item_id=?",
                new String[]{String.valueOf(CacheDatabase.currentAccount()), String.valueOf(messageId)});
    }

    /** Forgets the messages stored for an account. */
    public static void clearUser(int userId) {
        CacheDatabase.deleteAccount("messages", userId);
    }
}
