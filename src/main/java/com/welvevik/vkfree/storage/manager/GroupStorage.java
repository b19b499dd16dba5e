package com.welvevik.vkfree.storage.manager;

/**
 * The posts the signed-in account last opened (table posts of the cache).
 */
public class GroupStorage {

    /** Forgets the posts stored for an account. */
    public static void clearUser(int userId) {
        CacheDatabase.deleteAccount("posts", userId);
    }
}
