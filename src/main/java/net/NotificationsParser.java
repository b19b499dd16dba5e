package net;

import com.vk.sdk.api.model.VKApiNotificationsResult;
import com.welvevik.vkfree.storage.manager.AudioStorage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Turns a page of notifications.get into list items: each notification with the users and groups
 * it names (from the page's profiles and groups), and keeps the page in the notification cache.
 */
public class NotificationsParser {

    /** The keys under which a notification names a user (above 0) or a group (below 0). */
    private static final List<String> AUTHOR_KEYS =
            Arrays.asList("from_id", "owner_id", "user_id", "source_id", "to_id", "created_by");

    public static ArrayList<AudioStorage.CachedNotification> parse(VKApiNotificationsResult result) {
        ArrayList<AudioStorage.CachedNotification> items = new ArrayList<>();
        JSONObject page = result.fields;
        if (page == null) {
            return items;
        }
        if (page.optJSONObject("response") != null) {
            page = page.optJSONObject("response");
        }

        // Authors by key: users by id, groups by their negated id.
        HashMap<Integer, JSONObject> authors = new HashMap<>();
        JSONArray profiles = page.optJSONArray("profiles");
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            JSONObject user = profiles.optJSONObject(i);
            if (user != null) {
                authors.put(user.optInt("id"), user);
            }
        }
        JSONArray groups = page.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group != null) {
                authors.put(-group.optInt("id"), group);
            }
        }

        JSONArray list = page.optJSONArray("items");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject notification = list.optJSONObject(i);
            if (notification == null) {
                continue;
            }
            Set<Integer> ids = new HashSet<>();
            collectIds(notification, ids);
            JSONObject named = new JSONObject();
            try {
                for (int id : ids) {
                    if (authors.containsKey(id)) {
                        named.put(String.valueOf(id), authors.get(id));
                    }
                }
                items.add(new AudioStorage.CachedNotification(notification, named));
            } catch (Exception e) {
                // an item that doesn't read is left out
            }
        }

        AudioStorage.save(items);
        return items;
    }

    /** Gathers every id the object names under an author key, at any depth. */
    private static void collectIds(Object value, Set<Integer> ids) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object child = object.opt(key);
                if (AUTHOR_KEYS.contains(key) && child instanceof Number) {
                    ids.add(((Number) child).intValue());
                } else {
                    collectIds(child, ids);
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                collectIds(array.opt(i), ids);
            }
        }
    }
}
