/*
 * Fetches the friend list in one request and uses it twice. It saves the whole array through
 * NewsStorage, then folds each friend's online fields into a map from friend id to status. The map
 * is Parcelable so it can travel in a Bundle; its parcel form is the entry count followed by key
 * and value pairs.
 */
package com.welvevik.vkfree.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKUsersArray;
import com.welvevik.vkfree.storage.manager.NewsStorage;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import net.ApiRequest;

import java.util.HashMap;

/**
 * Reloads the signed-in user's friends (friends.get, most important first) into the friends
 * cache and answers with where each friend is now: the list the screen shows from the cache only
 * needs their online marks refreshed.
 */
public class GetFriendsStatusCommand extends ApiCommand<GetFriendsStatusCommand.ParcelableFriendsMap> {
    /**
     * The call itself only reads online and online_mobile; the other fields come back with the
     * array that NewsStorage saves.
     */
    private static final String FIELDS = "photo_50,photo_100,photo_200,online,online_mobile,last_seen,sex,bdate,screen_name,status";

    /** Friend id to status: 0 offline, 1 online, 2 online from a phone. */
    public static class ParcelableFriendsMap extends HashMap<Integer, Integer> implements Parcelable {

        public ParcelableFriendsMap() {
        }

        protected ParcelableFriendsMap(Parcel in) {
            // Reads back exactly what writeToParcel writes: the count, then that many id and
            // status pairs. Entry order does not matter because they go into a map.
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                put(in.readInt(), in.readInt());
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(size());
            for (Entry<Integer, Integer> entry : entrySet()) {
                dest.writeInt(entry.getKey());
                dest.writeInt(entry.getValue());
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ParcelableFriendsMap> CREATOR = new Creator<ParcelableFriendsMap>() {
            @Override
            public ParcelableFriendsMap createFromParcel(Parcel in) {
                return new ParcelableFriendsMap(in);
            }

            @Override
            public ParcelableFriendsMap[] newArray(int size) {
                return new ParcelableFriendsMap[size];
            }
        };
    }

    public GetFriendsStatusCommand() {
        super("friends.get");
    }

    @Override
    public ParcelableFriendsMap call() throws ExceptionWithErrorCode {
        HashMap<String, Object> params = new HashMap<>();
        params.put("order", "hints");
        params.put("fields", FIELDS);
        VKUsersArray friends = new ApiRequest<VKUsersArray>("friends.get", params, VKUsersArray.class).call();

        ParcelableFriendsMap statuses = new ParcelableFriendsMap();
        // A null answer gives an empty map and leaves the saved friends untouched.
        if (friends == null) {
            return statuses;
        }
        NewsStorage.saveFriends(friends);
        for (VKApiUserFull friend : friends) {
            int status = 0;
            // Worked example: online 1 with online_mobile 1 gives 2, online 1 alone gives 1, and
            // online 0 gives 0. A missing field or a null fields object also gives 0, because
            // optInt returns 0 for an absent key.
            if (friend.fields != null && friend.fields.optInt("online") == 1) {
                status = friend.fields.optInt("online_mobile") == 1 ? 2 : 1;
            }
            // If an id repeats, the status of its last occurrence wins.
            statuses.put(friend.id, status);
        }
        return statuses;
    }
}
