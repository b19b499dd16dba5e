package com.welvevik.vkfree.storage.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vk.sdk.api.model.conversation.VKApiConversation;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * The signed-in account's conversation list as last loaded: each conversation (the API's item,
 * with its last message) and the authors it shows, newest last message first.
 */
public class ConversationStorage {

    /** One row of the conversation list: the conversation and its authors by author id. */
    public static class ConversationItem {
        public final VKApiConversation conversation;
        /** Users by id, groups by their negated id. */
        public final HashMap<Integer, AuthorHolder> authors;

        public ConversationItem(VKApiConversation conversation, HashMap<Integer, AuthorHolder> authors) {
            this.conversation = conversation;
            this.authors = authors;
        }
    }

    /**
     * Stores conversations with their authors (each an authors object as the mapper builds it),
     * replacing the stored rows of the same peers. Conversations not parsed from the API's JSON
     * are skipped.
     */
    public static void save(List<VKApiConversation> conversations, List<JSONObject> authors) {
        SQLiteDatabase db = CacheDatabase.get();
        int account = CacheDatabase.currentAccount();
        db.beginTransaction();
        try {
            for (int i = 0; i < conversations.size(); i++) {
                VKApiConversation conversation = conversations.get(i);
                if (conversation.fields == null) {
                    continue;
                }
                JSONObject lastMessage = conversation.fields.optJSONObject("last_message");
                ContentValues values = new ContentValues();
                values.put("account_id", account);
                values.put("peer_id", conversation.getDialogId());
                values.put("date", lastMessage != null ? lastMessage.optLong("date") : 0L);
                values.put("conversation", conversation.fields.toString());
                values.put("authors", authors.get(i).toString());
                db.insertWithOnConflict("conversations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The stored conversations of the signed-in account, newest last message first. */
    public static Cursor queryConversations() {
        return CacheDatabase.get().rawQuery(
                "SELECT conversation, authors FROM conversations WHERE account_id=? ORDER BY date DESC, peer_id",
                new String[]{String.valueOf(CacheDatabase.currentAccount())});
    }

    /** The conversation of the cursor's row; null when the row doesn't parse. */
    public static VKApiConversation readConversation(Cursor cursor) {
        try {
            JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("conversation")));
            VKApiConversation conversation = new VKApiConversation();
            conversation.parse(json);
            return conversation;
        } catch (Exception e) {
            return null;
        }
    }

    /** The authors of the cursor's row, users by id and groups by negated id. */
    public static HashMap<Integer, AuthorHolder> readExtras(Cursor cursor) {
        return CacheDatabase.readAuthors(cursor.getString(cursor.getColumnIndexOrThrow("authors")));
    }

    /** Forgets the conversations stored for an account. */
    public static void clearUser(int userId) {
        CacheDatabase.deleteAccount("conversations", userId);
    }
}
