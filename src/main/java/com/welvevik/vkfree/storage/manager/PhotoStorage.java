package com.welvevik.vkfree.storage.manager;

/**
 * The signed-in account's communities as last loaded (table communities of the cache).
 */
public class PhotoStorage {

    /** Forgets the communities stored for an account. */
    public static void clearUser(int userId) {
        CacheDatabase.deleteAccount("communities", userId);
    }
}
