package com.welvevik.vkfree.storage.manager;

/**
 * The messages of the signed-in account's conversations as last loaded (table messages of the
 * cache).
 */
public class DocumentStorage {

    /** Forgets the messages stored for an account. */
    public static void clearUser(int userId) {
        CacheDatabase.deleteAccount("messages", userId);
    }
}
