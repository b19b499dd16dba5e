package com.welvevik.vkfree.storage.manager;

import com.vk.sdk.api.model.VKApiPost;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;

import java.util.HashMap;

/**
 * The posts the signed-in account last opened (table posts of the cache).
 */
public class GroupStorage {

    /** A post with the authors it names, and whether it was opened from a wall. */
    public static class FeedItem {
        public VKApiPost post;
        public HashMap<Integer, AuthorHolder> profiles;
        public boolean fromWall;

        public FeedItem() {
        }

        public FeedItem(VKApiPost post, HashMap<Integer, AuthorHolder> profiles, boolean fromWall) {
            this.post = post;
            this.profiles = profiles;
            this.fromWall = fromWall;
        }
    }

    /** Forgets the posts stored for an account. */
    public static void clearUser(int userId) {
        CacheDatabase.deleteAccount("posts", userId);
    }
}
