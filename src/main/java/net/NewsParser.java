/*
 * Builds feed items from a VKApiNews answer. It first indexes the answer's profiles and groups
 * into one author map, then wraps each post with that map and the fromWall flag.
 */
package net;

import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiNews;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiUserFull;
import com.welvevik.vkfree.storage.manager.GroupStorage;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;

import java.util.ArrayList;
import java.util.HashMap;

/** Makes the posts of an answer into feed items, each with the authors the answer names. */
public final class NewsParser {

    private NewsParser() {
    }

    /**
     * Every item gets the same map instance, so each post can look up its own author and any
     * others it names.
     */
    public static ArrayList<GroupStorage.FeedItem> parse(VKApiNews news, boolean fromWall) {
        // Users are keyed by id and groups by negated id, e.g. group 15 under -15, matching the
        // negative owner ids that posts give for groups.
        HashMap<Integer, AuthorHolder> authors = new HashMap<>();
        for (VKApiUserFull user : news.profiles) {
            authors.put(user.id, new AuthorHolder(user));
        }
        for (VKApiCommunityFull community : news.groups) {
            authors.put(-community.id, new AuthorHolder(community));
        }
        ArrayList<GroupStorage.FeedItem> items = new ArrayList<>();
        for (VKApiPost post : news.items) {
            items.add(new GroupStorage.FeedItem(post, authors, fromWall));
        }
        return items;
    }
}
