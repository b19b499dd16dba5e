package api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.model.VKApiArticle;
import com.vk.sdk.api.model.VKApiAttachments;
import com.vk.sdk.api.model.VKApiCity;
import com.vk.sdk.api.model.VKApiClearLikesResponse;
import com.vk.sdk.api.model.VKApiClearWallResponse;
import com.vk.sdk.api.model.VKApiCommentsExtended;
import com.vk.sdk.api.model.VKApiCommunityArray;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiCountry;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKApiFriendsSearch;
import com.vk.sdk.api.model.VKApiGetCatalogResponse;
import com.vk.sdk.api.model.VKApiInfo;
import com.vk.sdk.api.model.VKApiLikesStatsResponse;
import com.vk.sdk.api.model.VKApiDialogStatsResponse;
import com.vk.sdk.api.model.VKApiAttachmentStat;
import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKApiModel;
import com.vk.sdk.api.model.VKApiNews;
import com.vk.sdk.api.model.VKApiNotificationsResult;
import com.vk.sdk.api.model.VKApiOwner;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKApiNote;
import com.vk.sdk.api.model.VKApiPoll;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiPostCommentsWithLikes;
import com.vk.sdk.api.model.VKApiPhotoCommentsWithLikes;
import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKApiMarketCommentsWithLikes;
import com.vk.sdk.api.model.VKApiVideoCommentsWithLikes;
import com.vk.sdk.api.model.VKApiPostsExtended;
import com.vk.sdk.api.model.VKApiStory;
import com.vk.sdk.api.model.VKApiStoriesBlock;
import com.vk.sdk.api.model.VKApiGetStoriesResponse;
import com.vk.sdk.api.model.VKApiTopic;
import com.vk.sdk.api.model.VKApiTopicCommentsExtended;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKEditProfileResponse;
import com.vk.sdk.api.model.VKSubscriptions;
import com.vk.sdk.api.model.VKArticleArray;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKBannedArray;
import com.vk.sdk.api.model.VKMarketArray;
import com.vk.sdk.api.model.VkApiMarketsWithAlbums;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKTagArray;
import com.vk.sdk.api.model.VKUsersArray;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VKApiVideoAlbum;
import com.vk.sdk.api.model.VKVideoArray;
import com.vk.sdk.api.model.conversation.VKApiConversations;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.commands.ApiCommand;
import com.welvevik.vkfree.commands.CommandService;
import com.welvevik.vkfree.inapp.auth.AuthData;
import com.welvevik.vkfree.storage.manager.NewsStorage;
import com.welvevik.vkfree.storage.manager.PhotoStorage;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import net.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import settings.AppSettings;

/**
 * The API session and its requests. The instance holds the signed-in accounts (each with its
 * token and profile, kept across runs in the "api" preferences), which of them is current, and
 * the data loaded for it in this run; the static methods start one API job each on the command
 * service and return its request tag.
 */
public class ApiRequests {
    /** The profile fields the app shows of a user. */
    private static final String USER_FIELDS = "photo_50,photo_100,photo_200,photo_200_orig,photo_400_orig,crop_photo,"
            + "online,status,screen_name,sex,bdate,city,contacts,connections,relation,universities,counters,"
            + "last_seen,friend_status,blacklisted_by_me,can_post,can_write_private_message,is_favorite,is_subscribed";
    /** The fields of users shown in lists. */
    private static final String LIST_FIELDS = "photo_50,photo_100,photo_200,online,sex,bdate,screen_name,last_seen,status";
    /** The fields of a community's page. */
    private static final String COMMUNITY_FIELDS = "description,members_count,counters,status,contacts,links,site,city,"
            + "can_post,can_see_all_posts,can_message,can_create_topic,is_favorite,is_subscribed,is_member,"
            + "member_status,market,start_date,finish_date,ban_info,crop_photo";
    /** The photos shown of each special album (all photos, photos with the user, wall, profile, saved). */
    private static final int SPECIAL_ALBUM_PHOTOS = 10;

    private static ApiRequests instance;

    /** Where the last notifications page ended, for the next page. */
    private static volatile String notificationsNextFrom;

    /** The app this session belongs to. */
    private final Context app = TheApp.getContext();
    private VKApiUserFull currentUser;
    /** What loadData loaded in this run, by kind. */
    private final Map<String, VKApiModel> cachedData = new LinkedHashMap<>();
    /** The signed-in accounts in the order they were added; null until read from the preferences. */
    private ArrayList<VKApiUserFull> accounts;
    /** The access token of each account, by user id. */
    private final Map<String, String> tokens = new HashMap<>();

    public static synchronized ApiRequests getInstance() {
        if (instance == null || instance.app != TheApp.getContext()) {
            instance = new ApiRequests();
        }
        return instance;
    }

    /** The current account, for its user id. */
    public static ApiRequests getCurrentAccount() {
        return getInstance();
    }

    private static SharedPreferences prefs() {
        return TheApp.getContext().getSharedPreferences("api", Context.MODE_PRIVATE);
    }

    /** True while an access token is stored. */
    public boolean hasActiveSession() {
        return VKAccessToken.currentToken() != null;
    }

    /** The signed-in user as last loaded, also from an earlier run; null before the first load. */
    public synchronized VKApiUserFull getCurrentUser() {
        if (currentUser == null) {
            String json = prefs().getString("current_user", null);
            if (json != null) {
                try {
                    currentUser = (VKApiUserFull) new VKApiUserFull().parse(new JSONObject(json));
                } catch (Exception e) {
                    prefs().edit().remove("current_user").apply();
                }
            }
        }
        return currentUser;
    }

    public VKApiUserFull getUser() {
        return getCurrentUser();
    }

    public VKApiOwner getCurrentOwner() {
        return getCurrentUser();
    }

    /** Keeps the loaded profile as the current user's and as its account's, with the token in use. */
    synchronized void setCurrentUser(VKApiUserFull user) {
        currentUser = user;
        prefs().edit().putString("current_user", user.fields.toString())
                .putString("user_id", String.valueOf(user.id)).commit();

        String id = String.valueOf(user.id);
        VKAccessToken token = VKAccessToken.currentToken();
        if (token != null && (token.userId == null || TextUtils.equals(token.userId, id))) {
            tokens.put(id, token.accessToken);
        }
        ArrayList<VKApiUserFull> list = loadAccounts();
        int index = indexOfAccount(id);
        if (index >= 0) {
            list.set(index, user);
        } else {
            list.add(user);
        }
        saveAccounts();
    }

    public void setCurrentUserId(String userId) {
        prefs().edit().putString("user_id", userId).commit();
    }

    /** The current account's user id, as stored. */
    public String getUserId() {
        return prefs().getString("user_id", null);
    }

    public String getCurrentUserId() {
        return getUserId();
    }

    public String getAccountId() {
        return getUserId();
    }

    public boolean isCurrentUser(int ownerId) {
        return TextUtils.equals(getUserId(), String.valueOf(ownerId));
    }

    /** The current user's first and last name; empty before the first load. */
    public String getAccountName() {
        VKApiUserFull user = getCurrentUser();
        if (user == null) {
            return "";
        }
        String first = user.first_name != null ? user.first_name : "";
        String last = user.last_name != null ? user.last_name : "";
        return (first + " " + last).trim();
    }

    /** The current user's avatar (100 px, else 50 px); null before the first load. */
    public String getPhotoUrl() {
        VKApiUserFull user = getCurrentUser();
        if (user == null) {
            return null;
        }
        return user.photo_100 != null ? user.photo_100 : user.photo_50;
    }

    public String getCurrentUserPhoto() {
        return getPhotoUrl();
    }

    /**
     * The signed-in accounts. The list is the session's own: removing an account from it and then
     * calling reinitialize signs that account out of the session.
     */
    public synchronized ArrayList<VKApiUserFull> getAccounts() {
        return loadAccounts();
    }

    public ArrayList<VKApiUserFull> getUsers() {
        return getAccounts();
    }

    /** Makes the account current: its token is the one requests use, its profile the current user. */
    public synchronized void setAccount(String accountId) {
        loadAccounts();
        int index = indexOfAccount(accountId);
        if (index < 0) {
            return;
        }
        String token = tokens.get(accountId);
        if (token != null) {
            VKSdk.saveTokenToSharedPreferences(VKAccessToken.createToken(token, accountId));
        }
        VKSdk.setCurrentUserId(accountId);
        AppSettings.setUserId(accountId, false);
        currentUser = accounts.get(index);
        prefs().edit().putString("user_id", accountId)
                .putString("current_user", currentUser.fields != null ? currentUser.fields.toString() : "{}").commit();
        cachedData.clear();
    }

    /**
     * Forgets the account and its token. When it was the current one, the first remaining account
     * becomes current, or nobody is signed in when none remains.
     */
    public synchronized void removeAccount(String accountId) {
        loadAccounts();
        int index = indexOfAccount(accountId);
        if (index >= 0) {
            accounts.remove(index);
        }
        tokens.remove(accountId);
        saveAccounts();
        if (TextUtils.equals(getUserId(), accountId)) {
            if (accounts.isEmpty()) {
                signOut();
            } else {
                setAccount(String.valueOf(accounts.get(0).id));
            }
        }
    }

    /** Signs every account out: the session's data, accounts and tokens are gone. */
    public synchronized void clear() {
        loadAccounts();
        accounts.clear();
        tokens.clear();
        signOut();
        prefs().edit().clear().commit();
    }

    private void signOut() {
        currentUser = null;
        cachedData.clear();
        prefs().edit().remove("user_id").remove("current_user").commit();
        VKSdk.logout(TheApp.getContext());
    }

    private ArrayList<VKApiUserFull> loadAccounts() {
        if (accounts != null) {
            return accounts;
        }
        accounts = new ArrayList<>();
        try {
            JSONArray stored = new JSONArray(prefs().getString("accounts", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject entry = stored.getJSONObject(i);
                VKApiUserFull user = (VKApiUserFull) new VKApiUserFull().parse(entry.getJSONObject("user"));
                accounts.add(user);
                if (entry.has("token")) {
                    tokens.put(String.valueOf(user.id), entry.getString("token"));
                }
            }
        } catch (JSONException e) {
            prefs().edit().remove("accounts").apply();
        }
        // a session from before accounts were kept is its only account
        VKApiUserFull user = getCurrentUser();
        VKAccessToken token = VKAccessToken.currentToken();
        if (accounts.isEmpty() && user != null && token != null) {
            accounts.add(user);
            tokens.put(String.valueOf(user.id), token.accessToken);
            saveAccounts();
        }
        return accounts;
    }

    private int indexOfAccount(String accountId) {
        for (int i = 0; i < accounts.size(); i++) {
            if (TextUtils.equals(String.valueOf(accounts.get(i).id), accountId)) {
                return i;
            }
        }
        return -1;
    }

    /** Stores the accounts; tokens of accounts no longer listed are dropped. */
    private void saveAccounts() {
        JSONArray stored = new JSONArray();
        Map<String, String> kept = new HashMap<>();
        for (VKApiUserFull user : accounts) {
            String id = String.valueOf(user.id);
            JSONObject entry = new JSONObject();
            try {
                entry.put("user", user.fields != null ? user.fields : new JSONObject().put("id", user.id));
                if (tokens.containsKey(id)) {
                    entry.put("token", tokens.get(id));
                    kept.put(id, tokens.get(id));
                }
            } catch (JSONException e) {
                continue;
            }
            stored.put(entry);
        }
        tokens.clear();
        tokens.putAll(kept);
        prefs().edit().putString("accounts", stored.toString()).commit();
    }

    public Map<String, VKApiModel> getCachedData() {
        return cachedData;
    }

    /** Loads the signed-in user's profile into the cache; runs on the calling thread. */
    public void loadData() throws ExceptionWithErrorCode {
        VKApiUserFull user = new UserRequest(getUserId(), true).call();
        synchronized (this) {
            cachedData.put("user", user);
        }
    }

    /** Forgets the data loaded in this run, so screens load it again. */
    public static void reset() {
        ApiRequests api = getInstance();
        synchronized (api) {
            api.cachedData.clear();
        }
    }

    /**
     * Takes up the session again after the account list or the current id changed: stores the
     * list as it is now, makes the stored current id's account current and loads its data. The
     * callers pass false, false, null; what the arguments once chose is not known, they change
     * nothing here.
     */
    public static void reinitialize(boolean flag1, boolean flag2, Object extra) {
        ApiRequests api = getInstance();
        synchronized (api) {
            api.loadAccounts();
            api.saveAccounts();
            String id = api.getUserId();
            if (id != null && api.indexOfAccount(id) >= 0) {
                api.setAccount(id);
            } else if (!api.accounts.isEmpty()) {
                api.setAccount(String.valueOf(api.accounts.get(0).id));
            }
            api.cachedData.clear();
        }
        TheApp.reloadAccountData();
    }

    /** reinitialize, then the app starts again from its launcher in a new task. Same arguments. */
    public static void restartApp(boolean flag1, boolean flag2, Object extra) {
        reinitialize(flag1, flag2, extra);
        Context context = TheApp.getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Request kinds

    /** users.get for one user; a current user's profile is kept as the session's user. */
    static class UserRequest extends ApiRequest<VKApiUserFull> {
        private final boolean current;

        UserRequest(String userId, boolean current) {
            super("users.get", params("user_ids", userId, "fields", USER_FIELDS), VKApiUserFull.class);
            this.current = current;
        }

        @Override
        public VKApiUserFull call() throws ExceptionWithErrorCode {
            VKApiUserFull user = super.call();
            if (user == null) {
                throw new ExceptionWithErrorCode().setErrorType(16).setApiErrorCode(113).setErrorMessage("no such user");
            }
            if (current) {
                getInstance().setCurrentUser(user);
            }
            return user;
        }
    }

    /** An answer {"likes": n}, given as n. */
    static class LikesRequest extends ApiRequest<Integer> {
        LikesRequest(String method, Map<String, ?> params) {
            super(method, params, null);
        }

        @Override
        protected Integer parse(Object response) {
            return ((JSONObject) response).optInt("likes");
        }
    }

    /** A model made of the whole answer object (not of its first item). */
    static class WholeRequest<T extends VKApiModel> extends ApiRequest<T> {
        private final Class<T> modelClass;

        WholeRequest(String method, Map<String, ?> params, Class<T> modelClass) {
            super(method, params, modelClass);
            this.modelClass = modelClass;
        }

        @Override
        protected T parse(Object response) throws Exception {
            return model(modelClass, (JSONObject) response);
        }
    }

    /** A change whose answer is plain; the result is the given value (an id the screen updates by). */
    static class ValueRequest<T> extends ApiRequest<T> {
        private final T value;

        ValueRequest(String method, Map<String, ?> params, T value) {
            super(method, params, null);
            this.value = value;
        }

        @Override
        protected T parse(Object response) {
            return value;
        }
    }

    /**
     * The answer's list as {count, items}: the array under the first present of listKeys ("items"
     * when none is given). Items wrapped as {type, <wrapKey>: {...}} are unwrapped, items that are
     * only ids are left out, and in a users list communities get their name as the last name.
     */
    static JSONObject unwrapList(Object response, String wrapKey, boolean users, String... listKeys)
            throws JSONException {
        JSONObject answer = response instanceof JSONArray
                ? new JSONObject().put("items", response) : (JSONObject) response;
        JSONArray items = null;
        for (String key : listKeys.length > 0 ? listKeys : new String[]{"items"}) {
            items = answer.optJSONArray(key);
            if (items != null) {
                break;
            }
        }
        JSONArray out = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            if (wrapKey != null && item.optJSONObject(wrapKey) != null) {
                item = item.getJSONObject(wrapKey);
            }
            if (users && item.has("name") && !item.has("first_name")) {
                item = new JSONObject(item.toString()).put("first_name", "").put("last_name", item.optString("name"));
            }
            out.put(item);
        }
        return new JSONObject().put("items", out).put("count", answer.optInt("count", out.length()));
    }

    /** A list class's page made by unwrapList. */
    static class ListRequest<T extends VKList<?>> extends ApiRequest<T> {
        private final String wrapKey;
        private final String[] listKeys;
        private final boolean users;

        ListRequest(String method, Map<String, ?> params, Class<T> listClass, String wrapKey, String... listKeys) {
            super(method, params, listClass);
            this.wrapKey = wrapKey;
            this.listKeys = listKeys;
            this.users = listClass == VKUsersArray.class;
        }

        @Override
        protected T parse(Object response) throws Exception {
            return super.parse(unwrapList(response, wrapKey, users, listKeys));
        }
    }

    /** A plain VKList of the item class, made by unwrapList. */
    static class ItemsRequest<I extends VKApiModel> extends ApiRequest<VKList<I>> {
        private final Class<I> itemClass;
        private final String wrapKey;

        ItemsRequest(String method, Map<String, ?> params, Class<I> itemClass, String wrapKey) {
            super(method, params, VKList.class);
            this.itemClass = itemClass;
            this.wrapKey = wrapKey;
        }

        @Override
        protected VKList<I> parse(Object response) throws Exception {
            return new VKList<>(unwrapList(response, wrapKey, false), itemClass);
        }
    }

    /** The stories of every owner in one list, with the owners the answer names. */
    public static class Stories extends VKList<VKApiStory> {
        public com.vk.sdk.api.model.VKApiProfiles owners;
    }

    /** stories.get, extended for the owners. */
    static class StoriesRequest extends ApiRequest<VKList<VKApiStory>> {
        StoriesRequest(int ownerId) {
            super("stories.get", params("owner_id", ownerId != 0 ? ownerId : null, "extended", 1,
                    "fields", LIST_FIELDS), VKList.class);
        }

        /** The owners' blocks of stories (VKApiGetStoriesResponse), one after another. */
        @Override
        protected VKList<VKApiStory> parse(Object response) throws Exception {
            Stories list = new Stories();
            VKApiGetStoriesResponse answer = new VKApiGetStoriesResponse((JSONObject) response);
            for (VKApiStoriesBlock block : answer.getItems()) {
                list.addAll(block.stories);
            }
            list.count = list.size();
            list.owners = answer.getProfiles();
            return list;
        }
    }

    /** friends.get; the user's own friends (no userId) are also stored for the lists and birthdays. */
    static class FriendsRequest extends ApiRequest<VKUsersArray> {
        private final boolean own;

        FriendsRequest(String userId) {
            super("friends.get", params("user_id", userId, "order", "hints", "fields", LIST_FIELDS), VKUsersArray.class);
            own = userId == null || getInstance().isCurrentUser(parseId(userId));
        }

        @Override
        public VKUsersArray call() throws ExceptionWithErrorCode {
            VKUsersArray friends = super.call();
            if (own && friends != null) {
                NewsStorage.saveFriends(friends);
            }
            return friends;
        }
    }

    /** friends.get, keeping only those online now. */
    static class OnlineFriendsRequest extends ApiRequest<VKUsersArray> {
        OnlineFriendsRequest(String userId) {
            super("friends.get", params("user_id", userId, "order", "hints", "fields", LIST_FIELDS), VKUsersArray.class);
        }

        @Override
        protected VKUsersArray parse(Object response) throws Exception {
            VKUsersArray friends = super.parse(response);
            for (Iterator<VKApiUserFull> i = friends.iterator(); i.hasNext(); ) {
                if (!i.next().online) {
                    i.remove();
                }
            }
            friends.count = friends.size();
            return friends;
        }
    }

    /** friends.getMutual gives ids; users.get gives their profiles. */
    static class MutualFriendsRequest extends ApiRequest<Object> {
        MutualFriendsRequest(String userId) {
            super("friends.getMutual", params("target_uid", userId), null);
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            JSONArray ids = (JSONArray) super.call();
            if (ids == null || ids.length() == 0) {
                return new VKUsersArray();
            }
            return new ApiRequest<VKUsersArray>("users.get", params("user_ids", join(ids), "fields", LIST_FIELDS),
                    VKUsersArray.class).call();
        }
    }

    /** friends.search among the user's friends, users.search over the site: {profiles, search}. */
    static class FriendsSearchRequest extends ApiRequest<Object> {
        private final String query;
        private final int offset;
        private final int count;
        private final int sex;

        FriendsSearchRequest(String query, int offset, int count, int sex) {
            super("users.search", params("q", query, "offset", offset, "count", count,
                    "sex", sex > 0 ? sex : null, "fields", LIST_FIELDS), null);
            this.query = query;
            this.offset = offset;
            this.count = count;
            this.sex = sex;
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            Object search = super.call();
            try {
                JSONObject answer = new JSONObject().put("search", search);
                // the friends that match are given with the first page only
                if (offset == 0) {
                    answer.put("profiles", raw("friends.search", params("q", query, "count", count,
                            "fields", LIST_FIELDS)));
                }
                VKApiFriendsSearch result = model(VKApiFriendsSearch.class, answer);
                if (sex > 0 && result.profiles != null) {
                    for (Iterator<VKApiUserFull> i = result.profiles.iterator(); i.hasNext(); ) {
                        if (i.next().sex != sex) {
                            i.remove();
                        }
                    }
                }
                return result;
            } catch (JSONException e) {
                throw badAnswer(e, "users.search");
            }
        }
    }

    /** wall.get with extended=1, plus the market items and the counts of suggested and postponed posts. */
    static class WallRequest extends ApiRequest<Object> {
        private final int ownerId;
        private final boolean withMarket;
        private final boolean withCounts;

        WallRequest(int ownerId, String filter, boolean withMarket, int offset, int count) {
            super("wall.get", params("owner_id", ownerId != 0 ? ownerId : null, "filter", filter,
                    "offset", offset, "count", count, "extended", 1, "fields", LIST_FIELDS), null);
            this.ownerId = ownerId;
            this.withMarket = withMarket;
            // the counts are asked for with the first page of a wall's posts
            this.withCounts = offset == 0 && (filter == null || "all".equals(filter) || "owner".equals(filter));
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            JSONObject answer = (JSONObject) super.call();
            try {
                Integer owner = ownerId != 0 ? ownerId : null;
                if (withMarket) {
                    answer.put("markets", raw("market.get", params("owner_id", owner, "count", 10)));
                }
                if (withCounts) {
                    answer.put("suggests", countOrZero("wall.get", params("owner_id", owner, "filter", "suggests", "count", 1)));
                    answer.put("postponed", countOrZero("wall.get", params("owner_id", owner, "filter", "postponed", "count", 1)));
                }
                return model(VKApiPostsExtended.class, answer);
            } catch (JSONException e) {
                throw badAnswer(e, "wall.get");
            }
        }

        /** The count of a list the user may not be allowed to see: 0 then. */
        private static int countOrZero(String method, Map<String, ?> params) {
            try {
                return ((JSONObject) raw(method, params)).optInt("count");
            } catch (ExceptionWithErrorCode e) {
                return 0;
            }
        }
    }

    /** market.get of an owner's items (all, or one album's), with the albums on the whole market's first page. */
    static class MarketsRequest extends ApiRequest<Object> {
        private final int ownerId;
        private final boolean withAlbums;

        MarketsRequest(int ownerId, int albumId, int offset, int count) {
            super("market.get", params("owner_id", ownerId, "album_id", albumId != 0 ? albumId : null,
                    "offset", offset, "count", count), null);
            this.ownerId = ownerId;
            this.withAlbums = albumId == 0 && offset == 0;
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            try {
                JSONObject answer = new JSONObject().put("markets", super.call());
                if (withAlbums) {
                    answer.put("albums", raw("market.getAlbums", params("owner_id", ownerId)));
                }
                return model(VkApiMarketsWithAlbums.class, answer);
            } catch (JSONException e) {
                throw badAnswer(e, "market.get");
            }
        }
    }

    /** fave.get of posts: their wrapped items unwrapped, with the authors. */
    static class FavePostsRequest extends ApiRequest<Object> {
        FavePostsRequest(int offset, int count) {
            super("fave.get", params("item_type", "post", "offset", offset, "count", count, "extended", 1,
                    "fields", LIST_FIELDS), null);
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            JSONObject answer = (JSONObject) super.call();
            try {
                JSONArray items = answer.optJSONArray("items");
                JSONArray posts = new JSONArray();
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject post = items.getJSONObject(i).optJSONObject("post");
                    if (post != null) {
                        posts.put(post);
                    }
                }
                answer.put("items", posts);
                return model(VKApiPostsExtended.class, answer);
            } catch (JSONException e) {
                throw badAnswer(e, "fave.get");
            }
        }
    }

    /** fave.removeArticle; the result is the removed article's url, looked up in the bookmarks first. */
    static class RemoveArticleRequest extends ApiRequest<Object> {
        private final int ownerId;
        private final int articleId;

        RemoveArticleRequest(int ownerId, int articleId) {
            super("fave.removeArticle", params("owner_id", ownerId, "article_id", articleId), null);
            this.ownerId = ownerId;
            this.articleId = articleId;
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            String url = null;
            for (int offset = 0; url == null; offset += 100) {
                VKArticleArray page = new ListRequest<>("fave.get", params("item_type", "article",
                        "offset", offset, "count", 100), VKArticleArray.class, "article").call();
                for (VKApiArticle article : page) {
                    if (article.owner_id == ownerId && article.id == articleId) {
                        url = article.url;
                    }
                }
                if (page.isEmpty() || offset + page.size() >= page.getCount()) {
                    break;
                }
            }
            super.call();
            return url;
        }
    }

    /** notifications.get from the start (page 0) or from where the last page ended. */
    static class NotificationsRequest extends ApiRequest<VKApiNotificationsResult> {
        NotificationsRequest(int page) {
            super("notifications.get", params("count", 30, "start_from", page > 0 ? notificationsNextFrom : null),
                    VKApiNotificationsResult.class);
        }

        @Override
        protected VKApiNotificationsResult parse(Object response) throws Exception {
            VKApiNotificationsResult result = model(VKApiNotificationsResult.class, (JSONObject) response);
            notificationsNextFrom = result.next_from;
            return result;
        }
    }

    /**
     * The albums of an owner with the photos of its special albums: a map, in the answer's order,
     * from each album to its first photos (null for ordinary albums). Besides the API's system
     * albums (wall -7, profile -6, saved -15) it holds all photos (-1000) and, for a user, the
     * photos the user is marked on (-1001).
     */
    static class AlbumsRequest extends ApiRequest<Object> {
        private final int ownerId;

        AlbumsRequest(int ownerId) {
            super("photos.getAlbums", params("owner_id", ownerId != 0 ? ownerId : null, "need_system", 1,
                    "need_covers", 1, "photo_sizes", 1), null);
            this.ownerId = ownerId;
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            JSONObject answer = (JSONObject) super.call();
            LinkedHashMap<VKApiPhotoAlbum, VKPhotoArray> albums = new LinkedHashMap<>();
            try {
                Integer owner = ownerId != 0 ? ownerId : null;
                addSpecial(albums, -1000, "photos.getAll", params("owner_id", owner));
                if (ownerId > 0) {
                    addSpecial(albums, -1001, "photos.getUserPhotos", params("user_id", ownerId));
                }
                VKList<VKApiPhotoAlbum> list = new VKList<>(answer, VKApiPhotoAlbum.class);
                for (VKApiPhotoAlbum album : list) {
                    String systemName = album.id == -7 ? "wall" : album.id == -6 ? "profile" : album.id == -15 ? "saved" : null;
                    albums.put(album, systemName == null ? null : photosOrNull("photos.get",
                            params("owner_id", owner, "album_id", systemName, "rev", 1)));
                }
            } catch (JSONException e) {
                throw badAnswer(e, "photos.getAlbums");
            }
            return albums;
        }

        private void addSpecial(Map<VKApiPhotoAlbum, VKPhotoArray> albums, int albumId, String method,
                                Map<String, Object> params) throws JSONException {
            VKPhotoArray photos = photosOrNull(method, params);
            if (photos != null) {
                VKApiPhotoAlbum album = model(VKApiPhotoAlbum.class, new JSONObject().put("id", albumId)
                        .put("owner_id", ownerId).put("title", "").put("size", photos.getCount()));
                albums.put(album, photos);
            }
        }

        /** The first photos of an album; null when the user may not see them. */
        private static VKPhotoArray photosOrNull(String method, Map<String, Object> params) {
            params.put("count", SPECIAL_ALBUM_PHOTOS);
            params.put("photo_sizes", 1);
            try {
                return new ApiRequest<VKPhotoArray>(method, params, VKPhotoArray.class).call();
            } catch (ExceptionWithErrorCode e) {
                return null;
            }
        }
    }

    /**
     * A new main photo for a user or community: the upload server, the upload of the file, then
     * photos.saveOwnerPhoto. The result is the owner's profile as it is afterwards.
     */
    static class OwnerPhotoRequest extends ApiRequest<Object> {
        private static final OkHttpClient client = new OkHttpClient();
        private final int ownerId;
        private final File file;

        OwnerPhotoRequest(int ownerId, File file) {
            super("photos.getOwnerPhotoUploadServer", params("owner_id", ownerId), null);
            this.ownerId = ownerId;
            this.file = file;
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            JSONObject server = (JSONObject) super.call();
            JSONObject uploaded;
            try {
                RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("photo", file.getName(), RequestBody.create(file, MediaType.parse("image/jpeg")))
                        .build();
                Request request = new Request.Builder().url(server.getString("upload_url")).post(body).build();
                try (Response response = client.newCall(request).execute()) {
                    uploaded = new JSONObject(response.body().string());
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                throw new ExceptionWithErrorCode(e).setErrorType(1).setApiErrorCode(1);
            }
            raw("photos.saveOwnerPhoto", params("server", uploaded.optString("server"),
                    "hash", uploaded.optString("hash"), "photo", uploaded.optString("photo")));
            if (ownerId < 0) {
                return new ApiRequest<VKApiCommunityFull>("groups.getById", params("group_id", -ownerId,
                        "fields", COMMUNITY_FIELDS), VKApiCommunityFull.class).call();
            }
            return new UserRequest(String.valueOf(ownerId), getInstance().isCurrentUser(ownerId)).call();
        }
    }

    /**
     * The drawer's account info: the online state is set first when asked (offline for the
     * invisible mode), then account.getCounters and newsfeed.getLists give {counters, lists}.
     */
    static class InfoRequest extends ApiRequest<Object> {
        private final boolean setOnlineState;
        private final boolean offline;

        InfoRequest(boolean setOnlineState, boolean offline) {
            super("account.getCounters", params(), null);
            this.setOnlineState = setOnlineState;
            this.offline = offline;
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            if (setOnlineState) {
                raw(offline ? "account.setOffline" : "account.setOnline", params());
            }
            Object counters = super.call();
            try {
                JSONObject answer = new JSONObject().put("counters", counters)
                        .put("lists", raw("newsfeed.getLists", params("extended", 1)));
                return model(VKApiInfo.class, answer);
            } catch (JSONException e) {
                throw badAnswer(e, "account.getCounters");
            }
        }
    }

    /** utils.getServerTime; the difference to this device's clock is kept. The result is the server time in ms. */
    static class ServerTimeRequest extends ApiRequest<Long> {
        ServerTimeRequest() {
            super("utils.getServerTime", params(), null);
        }

        @Override
        protected Long parse(Object response) {
            long serverTime = ((Number) response).longValue() * 1000L;
            TheApp.setServerTime(serverTime, System.currentTimeMillis());
            return serverTime;
        }
    }

    /** wall.repost; the result is the item's new repost count. */
    static class RepostRequest extends ApiRequest<Integer> {
        RepostRequest(Map<String, ?> params) {
            super("wall.repost", params, null);
        }

        @Override
        protected Integer parse(Object response) {
            return ((JSONObject) response).optInt("reposts_count");
        }
    }

    /** The direct sign-in with a name and password (and a captcha's answer when it asked for one). */
    static class DirectLoginCommand extends ApiCommand<AuthData> {
        private final String username;
        private final String password;
        private final String captchaSid;
        private final String captchaKey;

        DirectLoginCommand(String username, String password, String captchaSid, String captchaKey) {
            super("auth.direct");
            this.username = username;
            this.password = password;
            this.captchaSid = captchaSid;
            this.captchaKey = captchaKey;
        }

        @Override
        public AuthData call() throws ExceptionWithErrorCode {
            try {
                return AuthData.parse(VKServiceActivity.requestToken(username, password, captchaSid, captchaKey));
            } catch (IOException | JSONException e) {
                throw new ExceptionWithErrorCode(e).setErrorType(1).setApiErrorCode(1);
            }
        }
    }


    // ---------------------------------------------------------------------------------------
    // The chat (MessagesFragment)

    /** The session of the current account. */
    public static ApiRequests getSession() {
        return getInstance();
    }

    public boolean isAuthorized() {
        return hasActiveSession();
    }

    /**
     * A page of a conversation's messages, newest first (VKApiMessagesWithProfiles); for type 2 the
     * messages marked important. The page is kept in the message cache. markRead (or the auto-read
     * setting) marks the conversation read as well.
     */
    public static String getHistory(int peerId, int type, int offset, int count, boolean markRead, ResultReceiver receiver) {
        return run(new HistoryRequest(peerId, type, offset, count, markRead), receiver);
    }

    static class HistoryRequest extends WholeRequest<com.vk.sdk.api.model.VKApiMessagesWithProfiles> {
        private final int peerId;
        private final boolean markRead;

        HistoryRequest(int peerId, int type, int offset, int count, boolean markRead) {
            super(type == 2 ? "messages.getImportantMessages" : "messages.getHistory",
                    params("peer_id", type == 2 ? null : util.UserFormatter.toPeerId(peerId, type == 1), "offset", offset,
                            "count", count, "extended", 1, "fields", LIST_FIELDS), com.vk.sdk.api.model.VKApiMessagesWithProfiles.class);
            this.peerId = type == 2 ? 0 : util.UserFormatter.toPeerId(peerId, type == 1);
            this.markRead = markRead || AppSettings.isAutoReadEnabled();
        }

        @Override
        public com.vk.sdk.api.model.VKApiMessagesWithProfiles call() throws ExceptionWithErrorCode {
            com.vk.sdk.api.model.VKApiMessagesWithProfiles page = super.call();
            boolean unread = false;
            for (com.vk.sdk.api.model.VKApiMessage message : page.messages) {
                com.welvevik.vkfree.storage.manager.DocumentStorage.saveMessage(message);
                unread |= !message.out && !message.read_state;
            }
            if (peerId != 0 && markRead && unread) {
                raw("messages.markAsRead", params("peer_id", peerId));
            }
            return page;
        }
    }

    /** messages.search in one conversation (VKApiMessagesWithProfiles). */
    public static String searchMessages(int peerId, boolean isChat, String query, int offset, int count, ResultReceiver receiver) {
        return run(new WholeRequest<>("messages.search", params("peer_id", util.UserFormatter.toPeerId(peerId, isChat),
                "q", query, "offset", offset, "count", count, "extended", 1, "fields", LIST_FIELDS),
                com.vk.sdk.api.model.VKApiMessagesWithProfiles.class), receiver);
    }

    /**
     * messages.send of the text, attachments and forwarded messages, or of a sticker (its id) or a
     * GIF ("gif:" and its URL) alone; the result is the sent message as the server has it.
     */
    public static String sendMessage(int peerId, boolean isChat, String text, List<String> attachments, int[] forwardIds,
                                     String stickerOrGif, ResultReceiver receiver) {
        List<Integer> forward = new ArrayList<>();
        for (int i = 0; forwardIds != null && i < forwardIds.length; i++) {
            forward.add(forwardIds[i]);
        }
        Map<String, Object> params = params("peer_id", util.UserFormatter.toPeerId(peerId, isChat), "message", text,
                "attachment", attachments != null && !attachments.isEmpty() ? join(attachments) : null,
                "forward_messages", forward.isEmpty() ? null : join(forward), "random_id", System.nanoTime());
        if (stickerOrGif != null && stickerOrGif.startsWith("gif:")) {
            params.put("message", stickerOrGif.substring("gif:".length()));
        } else if (stickerOrGif != null) {
            params.put("sticker_id", stickerOrGif);
        }
        return run(new SendRequest(params), receiver);
    }

    static class SendRequest extends ApiRequest<com.vk.sdk.api.model.VKApiMessage> {
        private final Map<String, Object> params;

        SendRequest(Map<String, Object> params) {
            super("messages.send", params, null);
            this.params = params;
        }

        /**
         * A local file among the attachments (a picked photo's path, or "@upload_audio#" or "@upload_doc#"
         * and its path) is uploaded first and sent as the photo or document it became.
         */
        @Override
        public com.vk.sdk.api.model.VKApiMessage call() throws ExceptionWithErrorCode {
            String attachment = (String) params.get("attachment");
            if (attachment != null && (attachment.contains("@upload_") || ("," + attachment).contains(",/"))) {
                List<String> ids = new ArrayList<>();
                for (String name : attachment.split(",")) {
                    ids.add(name.startsWith("/") ? uploadPhoto(name, "photos.getMessagesUploadServer", "photos.saveMessagesPhoto",
                            "peer_id", params.get("peer_id")) : name.startsWith("@upload_") ? uploadDocument(name, params.get("peer_id")) : name);
                }
                params.put("attachment", join(ids));
                return new SendRequest(params).call();
            }
            Object id = super.call();
            com.vk.sdk.api.model.VKApiDialogsWithProfiles sent = new WholeRequest<>("messages.getById",
                    params("message_ids", id), com.vk.sdk.api.model.VKApiDialogsWithProfiles.class).call();
            return sent.dialogs.isEmpty() ? null : sent.dialogs.get(0);
        }
    }

    /** A message to the bot user of the support chat; the result is what the server answered. */
    public static String sendBotMessage(String text, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("messages.send", params("peer_id", AppSettings.getBotUserId(), "message", text,
                "random_id", System.nanoTime()), null), receiver);
    }

    /** messages.delete for the user, or for everyone; the result is the ids. */
    public static String deleteMessage(int messageId, boolean forAll, ResultReceiver receiver) {
        List<Integer> ids = new ArrayList<>();
        ids.add(messageId);
        return run(new ValueRequest<>("messages.delete", params("message_ids", messageId, "delete_for_all", flag(forAll)), ids), receiver);
    }

    public static String deleteMessages(List<Integer> messageIds, ResultReceiver receiver) {
        return run(new ValueRequest<>("messages.delete", params("message_ids", join(messageIds)), new ArrayList<>(messageIds)), receiver);
    }

    /** messages.markAsImportant (or the mark removed); the result is the ids. */
    public static String markImportant(List<Integer> messageIds, boolean important, ResultReceiver receiver) {
        return run(new ValueRequest<>("messages.markAsImportant", params("message_ids", join(messageIds),
                "important", flag(important)), new ArrayList<>(messageIds)), receiver);
    }

    /** messages.markAsRead of the conversation up to the message; the result is the message's id. */
    public static String markAsRead(int messageId, int peerId, ResultReceiver receiver) {
        return run(new ValueRequest<>("messages.markAsRead", params("peer_id", peerId, "start_message_id", messageId), messageId), receiver);
    }

    public static String pinMessage(int peerId, int messageId, ResultReceiver receiver) {
        return run(new ValueRequest<>("messages.pin", params("peer_id", peerId, "message_id", messageId), messageId), receiver);
    }

    public static String unpinMessage(int peerId, int messageId, ResultReceiver receiver) {
        return run(new ValueRequest<>("messages.unpin", params("peer_id", peerId, "message_id", messageId), messageId), receiver);
    }

    /** One message by id with its authors (VKApiDialogsWithProfiles). */
    public static String getDialogByMessage(int messageId, ResultReceiver receiver) {
        return run(new WholeRequest<>("messages.getById", params("message_ids", messageId, "extended", 1,
                "fields", LIST_FIELDS), com.vk.sdk.api.model.VKApiDialogsWithProfiles.class), receiver);
    }

    public static String deleteDialog(int peerId, ResultReceiver receiver) {
        return deleteConversation(peerId, receiver);
    }

    /** docs.getById of documents ("owner_id" "_" "id"); the result is the list of them. */
    public static String loadDocuments(ArrayList<String> docIds, int peerId, ResultReceiver receiver) {
        return run(new ItemsRequest<>("docs.getById", params("docs", join(docIds)), VKApiDocument.class, null), receiver);
    }

    /** messages.removeChatUser: a member leaves (or is removed from) the chat; the result is the member's id. */
    public static String removeChatUser(int peerId, int userId, ResultReceiver receiver) {
        return run(new ValueRequest<>("messages.removeChatUser", params("chat_id", util.UserFormatter.toPeerId(peerId, true) - 2000000000,
                "member_id", userId), userId), receiver);
    }

    public static String allowMessages(int groupPeerId, ResultReceiver receiver) {
        return run(new ValueRequest<>("messages.allowMessagesFromGroup", params("group_id", Math.abs(groupPeerId)), groupPeerId), receiver);
    }

    public static String denyMessages(int groupPeerId, ResultReceiver receiver) {
        return run(new ValueRequest<>("messages.denyMessagesFromGroup", params("group_id", Math.abs(groupPeerId)), groupPeerId), receiver);
    }

    // ---------------------------------------------------------------------------------------
    // A chat's settings (EditChatFragment)

    private static int chatId(int peerId) {
        return util.UserFormatter.toPeerId(peerId, true) - 2000000000;
    }

    /** messages.getConversationMembers: the members' profiles in the chat's order (VKUsersArray). */
    public static String getChatMembers(int peerId, ResultReceiver receiver) {
        return run(new ChatMembersRequest(util.UserFormatter.toPeerId(peerId, true)), receiver);
    }

    static class ChatMembersRequest extends ApiRequest<Object> {
        ChatMembersRequest(int peerId) {
            super("messages.getConversationMembers", params("peer_id", peerId, "fields", LIST_FIELDS), null);
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            com.vk.sdk.api.model.conversation.VKApiConversationMembers members =
                    new com.vk.sdk.api.model.conversation.VKApiConversationMembers().parse((JSONObject) super.call());
            VKUsersArray users = new VKUsersArray();
            for (com.vk.sdk.api.model.conversation.VKApiConversationMember member : members.getItems()) {
                for (VKApiUserFull user : members.getProfiles()) {
                    if (user.id == member.getId()) {
                        users.add(user);
                    }
                }
            }
            return users;
        }
    }

    /** messages.editChat; the result is the new title. */
    public static String editChat(int peerId, String title, ResultReceiver receiver) {
        return run(new ValueRequest<>("messages.editChat", params("chat_id", chatId(peerId), "title", title), title), receiver);
    }

    /** messages.addChatUser; the result is the new member's id. */
    public static String addChatUser(int peerId, int userId, ResultReceiver receiver) {
        return run(new ValueRequest<>("messages.addChatUser", params("chat_id", chatId(peerId), "user_id", userId), userId), receiver);
    }

    public static String deleteChatPhoto(int peerId, ResultReceiver receiver) {
        return run(new ValueRequest<>("messages.deleteChatPhoto", params("chat_id", chatId(peerId)), peerId), receiver);
    }

    /** The picked image as the chat's photo: photos.getChatUploadServer, the upload, messages.setChatPhoto. */
    public static String setChatPhoto(int peerId, android.net.Uri image, ResultReceiver receiver) {
        return run(new ChatPhotoRequest(chatId(peerId), image), receiver);
    }

    static class ChatPhotoRequest extends ApiRequest<Object> {
        private final android.net.Uri image;

        ChatPhotoRequest(int chatId, android.net.Uri image) {
            super("photos.getChatUploadServer", params("chat_id", chatId), null);
            this.image = image;
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            File file = new File(TheApp.getAppContext().getCacheDir(), "chat_photo.jpg");
            if (!util.ClipboardUtils2.copyUriToFile(image, file)) {
                throw new ExceptionWithErrorCode(new IOException("can't read " + image)).setErrorType(1).setApiErrorCode(1);
            }
            JSONObject uploaded = upload(((JSONObject) super.call()).optString("upload_url"), "file", file, "image/jpeg");
            return raw("messages.setChatPhoto", params("file", uploaded.optString("response")));
        }
    }

    /** The picked photo as the user's story: stories.getPhotoUploadServer, the upload, stories.save. */
    public static String saveStoryPhoto(android.net.Uri image, String linkUrl, ResultReceiver receiver) {
        return run(new StoryPhotoRequest(image, linkUrl), receiver);
    }

    static class StoryPhotoRequest extends ApiRequest<Object> {
        private final android.net.Uri image;

        StoryPhotoRequest(android.net.Uri image, String linkUrl) {
            super("stories.getPhotoUploadServer", params("add_to_news", 1, "link_url", linkUrl), null);
            this.image = image;
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            File file = new File(TheApp.getAppContext().getCacheDir(), "story_photo.jpg");
            if (!util.ClipboardUtils2.copyUriToFile(image, file)) {
                throw new ExceptionWithErrorCode(new IOException("can't read " + image)).setErrorType(1).setApiErrorCode(1);
            }
            JSONObject uploaded = upload(((JSONObject) super.call()).optString("upload_url"), "file", file, "image/jpeg");
            JSONObject result = uploaded.optJSONObject("response");
            return raw("stories.save", params("upload_results", (result != null ? result : uploaded).optString("upload_result")));
        }
    }

    /** docs.getMessagesUploadServer, the upload, docs.save: "doc" and the saved document's "owner_id_id". */
    static String uploadDocument(String upload, Object peerId) throws ExceptionWithErrorCode {
        String type = upload.startsWith("@upload_audio#") ? "audio_message" : "doc";
        return saveDocument(upload, type, raw("docs.getMessagesUploadServer", params("type", type, "peer_id", peerId)));
    }

    /** The file after '#' posted to the upload server, then docs.save: "doc" and the document's "owner_id_id". */
    /** Uploads the photo file to the address serverMethod gives and saves it with saveMethod: "photo<owner>_<id>". */
    static String uploadPhoto(String path, String serverMethod, String saveMethod, String key, Object value) throws ExceptionWithErrorCode {
        String url = ((JSONObject) raw(serverMethod, params(key, value))).optString("upload_url");
        JSONObject uploaded = upload(url, "photo", new File(path), "image/*");
        JSONObject photo = ((JSONArray) raw(saveMethod, params(key, value, "server", uploaded.optString("server"),
                "photo", uploaded.optString("photo"), "hash", uploaded.optString("hash")))).optJSONObject(0);
        return "photo" + photo.optInt("owner_id") + "_" + photo.optInt("id");
    }

    static String saveDocument(String upload, String type, Object server) throws ExceptionWithErrorCode {
        File file = new File(upload.substring(upload.indexOf('#') + 1));
        JSONObject uploaded = upload(((JSONObject) server).optString("upload_url"), "file", file, "application/octet-stream");
        JSONObject saved = ((JSONObject) raw("docs.save", params("file", uploaded.optString("file"), "title", file.getName())))
                .optJSONObject(type);
        return "doc" + saved.optInt("owner_id") + "_" + saved.optInt("id");
    }

    private static final OkHttpClient uploadClient = new OkHttpClient();

    /** Posts the file as the form's field to an upload server; its JSON answer. */
    static JSONObject upload(String url, String field, File file, String type) throws ExceptionWithErrorCode {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(field, file.getName(), RequestBody.create(file, MediaType.parse(type))).build();
        try (Response response = uploadClient.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            return new JSONObject(response.body().string());
        } catch (IOException | JSONException | IllegalArgumentException e) {
            throw new ExceptionWithErrorCode(e).setErrorType(1).setApiErrorCode(1);
        }
    }

    /** The whole conversation as a text file in the app's files; the result is its Uri. */
    public static String exportDialog(int peerId, boolean withDates, ResultReceiver receiver) {
        return run(new ExportRequest(peerId, withDates), receiver);
    }

    static class ExportRequest extends ApiRequest<android.net.Uri> {
        private final int peerId;
        private final boolean withDates;

        ExportRequest(int peerId, boolean withDates) {
            super("messages.getHistory", null, null);
            this.peerId = peerId;
            this.withDates = withDates;
        }

        @Override
        public android.net.Uri call() throws ExceptionWithErrorCode {
            List<String> lines = new ArrayList<>();
            java.text.DateFormat format = java.text.DateFormat.getDateTimeInstance();
            for (int offset = 0; ; offset += 200) {
                com.vk.sdk.api.model.VKApiMessagesWithProfiles page = new WholeRequest<>("messages.getHistory",
                        params("peer_id", peerId, "offset", offset, "count", 200, "extended", 1),
                        com.vk.sdk.api.model.VKApiMessagesWithProfiles.class).call();
                Map<Integer, String> names = new HashMap<>();
                for (VKApiUserFull user : page.profiles) {
                    names.put(user.id, user.first_name + " " + user.last_name);
                }
                for (com.vk.sdk.api.model.VKApiMessage message : page.messages) {
                    String name = names.containsKey(message.from_id) ? names.get(message.from_id) : String.valueOf(message.from_id);
                    lines.add(0, (withDates ? format.format(new java.util.Date(message.date * 1000L)) + " " : "") + name + ": " + message.text);
                }
                if (page.messages.size() < 200) {
                    break;
                }
            }
            File file = new File(TheApp.getContext().getExternalFilesDir(null), "dialog" + peerId + ".txt");
            try {
                java.nio.file.Files.write(file.toPath(), lines, java.nio.charset.StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new ExceptionWithErrorCode(e).setErrorType(12).setErrorMessage("the file can't be written");
            }
            return android.net.Uri.fromFile(file);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private static Map<String, Object> params(Object... keysAndValues) {
        HashMap<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    private static int flag(boolean value) {
        return value ? 1 : 0;
    }

    private static String run(ApiRequest<?> request, ResultReceiver receiver) {
        return CommandService.execute(request, receiver);
    }

    /** One API call on this thread; the answer as it came. */
    private static Object raw(String method, Map<String, ?> params) throws ExceptionWithErrorCode {
        return new ApiRequest<Object>(method, params, null).call();
    }

    /** A model parsed from a JSON object. */
    private static <T extends VKApiModel> T model(Class<T> modelClass, JSONObject from) throws JSONException {
        try {
            T model = modelClass.newInstance();
            model.parse(from);
            return model;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ExceptionWithErrorCode badAnswer(Exception e, String method) {
        return new ExceptionWithErrorCode(e).setErrorType(12).setErrorMessage("bad answer of " + method);
    }

    private static String join(JSONArray ids) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < ids.length(); i++) {
            if (i > 0) {
                joined.append(',');
            }
            joined.append(ids.opt(i));
        }
        return joined.toString();
    }

    private static String join(Collection<?> values) {
        StringBuilder joined = new StringBuilder();
        for (Object value : values) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(value);
        }
        return joined.toString();
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Privacy settings

    /** account.getPrivacySettings as it came: {settings: [{key, title, value: {category}}], supported_categories}. */
    public static String getPrivacySettings(ResultReceiver receiver) {
        return run(new ApiRequest<JSONObject>("account.getPrivacySettings", null, null), receiver);
    }

    /** Sets the setting's category; the result is the setting's key. */
    public static String setPrivacy(String key, String category, ResultReceiver receiver) {
        return run(new ValueRequest<>("account.setPrivacy", params("key", key, "value", category), key), receiver);
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in and users

    public static String requestDirectLogin(String username, String password, String captchaSid, String captchaKey,
                                            ResultReceiver receiver) {
        return CommandService.execute(new DirectLoginCommand(username, password, captchaSid, captchaKey), receiver);
    }

    /** users.get: the user's profile (VKApiUserFull); current makes it the session's user. */
    public static String loadUser(String userId, boolean current, ResultReceiver receiver) {
        return run(new UserRequest(userId, current), receiver);
    }

    public static String getUserById(String userId, boolean current, ResultReceiver receiver) {
        return loadUser(userId, current, receiver);
    }

    public static String requestCurrentUser(String userId, boolean current, ResultReceiver receiver) {
        return loadUser(userId, current, receiver);
    }

    public static String getUserProfile(int userId, ResultReceiver receiver) {
        return loadUser(String.valueOf(userId), false, receiver);
    }

    public static String requestUser(int userId, ResultReceiver receiver) {
        return loadUser(String.valueOf(userId), false, receiver);
    }

    /** groups.getById: the community's page (VKApiCommunityFull). */
    public static String getCommunityById(int communityId, ResultReceiver receiver) {
        return run(new ApiRequest<VKApiCommunityFull>("groups.getById", params("group_id", Math.abs(communityId),
                "fields", COMMUNITY_FIELDS), VKApiCommunityFull.class), receiver);
    }

    /** account.getCounters and newsfeed.getLists (VKApiInfo), setting the online state first when asked. */
    public static String loadInfo(boolean setOnlineState, boolean offline, ResultReceiver receiver) {
        return run(new InfoRequest(setOnlineState, offline), receiver);
    }

    public static String syncTime(ResultReceiver receiver) {
        return run(new ServerTimeRequest(), receiver);
    }

    /** users.search with the extended filters (VKUsersArray); 0 leaves a filter out. */
    public static String searchUsers(String query, int groupId, boolean hasPhoto, boolean online, int ageTo, int ageFrom,
                                     int status, int countryId, int cityId, int sex, int offset, int count,
                                     ResultReceiver receiver) {
        return run(new ApiRequest<VKUsersArray>("users.search", params("q", query,
                "group_id", groupId != 0 ? groupId : null, "has_photo", hasPhoto ? 1 : null, "online", online ? 1 : null,
                "age_to", ageTo > 0 ? ageTo : null, "age_from", ageFrom > 0 ? ageFrom : null,
                "status", status > 0 ? status : null, "country", countryId > 0 ? countryId : null,
                "city", cityId > 0 ? cityId : null, "sex", sex > 0 ? sex : null,
                "offset", offset, "count", count, "fields", LIST_FIELDS), VKUsersArray.class), receiver);
    }

    /** friends.search and users.search at once (VKApiFriendsSearch). */
    public static String searchFriends(String query, int offset, int count, int sex, ResultReceiver receiver) {
        return run(new FriendsSearchRequest(query, offset, count, sex), receiver);
    }

    // ---------------------------------------------------------------------------------------
    // Friends

    /** friends.get (VKUsersArray); the own list (userId null) is also stored. */
    public static String getFriends(String userId, ResultReceiver receiver) {
        return run(new FriendsRequest(userId), receiver);
    }

    public static String getMyFriends(ResultReceiver receiver) {
        return getFriends(null, receiver);
    }

    /** The own friends with their birthdays, stored for the birthdays list (VKUsersArray). */
    public static String loadBirthdays(String userId, ResultReceiver receiver) {
        return getFriends(userId, receiver);
    }

    public static String getOnlineFriends(String userId, ResultReceiver receiver) {
        return run(new OnlineFriendsRequest(userId), receiver);
    }

    public static String getMutualFriends(String userId, ResultReceiver receiver) {
        return run(new MutualFriendsRequest(userId), receiver);
    }

    /** friends.add: a friend request or its acceptance. */
    public static String addFriend(int userId, String text, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("friends.add", params("user_id", userId, "text", text), null), receiver);
    }

    public static String deleteFriend(int userId, ResultReceiver receiver) {
        return run(new ValueRequest<>("friends.delete", params("user_id", userId), userId), receiver);
    }

    /** users.getFollowers (VKUsersArray). */
    public static String getFollowers(int userId, int offset, int count, ResultReceiver receiver) {
        return run(new ApiRequest<VKUsersArray>("users.getFollowers", params("user_id", userId != 0 ? userId : null,
                "offset", offset, "count", count, "fields", LIST_FIELDS), VKUsersArray.class), receiver);
    }

    /** users.getSubscriptions, extended (VKSubscriptions): the communities and people the user (0: the own) follows. */
    public static String getSubscriptions(int userId, ResultReceiver receiver) {
        return run(new WholeRequest<>("users.getSubscriptions", params("user_id", userId != 0 ? userId : null,
                "extended", 1, "count", 200, "fields", LIST_FIELDS), VKSubscriptions.class), receiver);
    }

    /** likes.getList (VKUsersArray): all who liked, who reposted (copies), or friends who liked. */
    public static String getLikes(String type, int ownerId, int itemId, boolean copies, boolean friendsOnly,
                                  int offset, int count, ResultReceiver receiver) {
        return run(new ListRequest<>("likes.getList", params("type", type, "owner_id", ownerId, "item_id", itemId,
                "filter", copies ? "copies" : "likes", "friends_only", flag(friendsOnly), "extended", 1,
                "offset", offset, "count", count), VKUsersArray.class, null), receiver);
    }

    // ---------------------------------------------------------------------------------------
    // The own profile's editor

    /** account.getProfileInfo (VKApiUserFull): the fields the editor shows, with a name change under review. */
    public static String getProfileInfo(ResultReceiver receiver) {
        return run(new ApiRequest<VKApiUserFull>("account.getProfileInfo", params(), VKApiUserFull.class), receiver);
    }

    /**
     * account.saveProfileInfo (VKEditProfileResponse): a null name or maiden name stays as it is, a
     * changed name is asked for; partner -1 and country or city 0 are none.
     */
    public static String saveProfileInfo(String firstName, String lastName, String maidenName, int sex, int relation,
                                         int relationPartnerId, String bdate, int bdateVisibility, String homeTown,
                                         int countryId, int cityId, ResultReceiver receiver) {
        return run(new ApiRequest<VKEditProfileResponse>("account.saveProfileInfo", params("first_name", firstName,
                "last_name", lastName, "maiden_name", maidenName, "sex", sex, "relation", relation,
                "relation_partner_id", relationPartnerId, "bdate", bdate, "bdate_visibility", bdateVisibility,
                "home_town", homeTown, "country_id", countryId, "city_id", cityId), VKEditProfileResponse.class), receiver);
    }

    /** account.saveProfileInfo with cancel_request_id: the name change under review is dropped. */
    public static String cancelNameChangeRequest(int requestId, ResultReceiver receiver) {
        return run(new ValueRequest<>("account.saveProfileInfo", params("cancel_request_id", requestId), requestId), receiver);
    }

    // ---------------------------------------------------------------------------------------
    // Black lists, hidden sources, bookmarked people

    /** account.ban: the user goes on the black list. */
    public static String banUser(int userId, ResultReceiver receiver) {
        return run(new ValueRequest<>("account.ban", params("owner_id", userId), userId), receiver);
    }

    /**
     * groups.ban: the owner is banned in the community for the reason until endDate (0: for good),
     * with the comment the owner may be shown; the result is the owner's id.
     */
    public static String banUser(int groupId, int ownerId, int reason, int endDate, String comment,
                                 boolean commentVisible, ResultReceiver receiver) {
        return run(new ValueRequest<>("groups.ban", params("group_id", Math.abs(groupId), "owner_id", ownerId,
                "reason", reason, "end_date", endDate != 0 ? endDate : null, "comment", comment,
                "comment_visible", commentVisible ? 1 : 0), ownerId), receiver);
    }

    /** groups.getBanned of one owner (VKBannedArray: empty when the owner is not banned). */
    public static String getBanned(int groupId, int ownerId, ResultReceiver receiver) {
        return run(new ListRequest<>("groups.getBanned", params("group_id", Math.abs(groupId), "owner_id", ownerId),
                VKBannedArray.class, null), receiver);
    }

    /** groups.getBanned: the community's banned users (VKUsersArray). */
    public static String getCommunityBannedUsers(int groupId, int offset, int count, ResultReceiver receiver) {
        return run(new ListRequest<>("groups.getBanned", params("group_id", Math.abs(groupId), "offset", offset,
                "count", count, "fields", LIST_FIELDS), VKUsersArray.class, "profile"), receiver);
    }

    /** groups.getSettings: a community's settings, of the kind its type (VKApiCommunity.Type) gives. */
    public static String getCommunitySettings(int groupId, int type, ResultReceiver receiver) {
        return run(new ApiRequest<com.vk.sdk.api.model.VKApiCommunitySettings>("groups.getSettings",
                params("group_id", Math.abs(groupId)), null) {
            @Override
            protected com.vk.sdk.api.model.VKApiCommunitySettings parse(Object response) {
                return com.vk.sdk.api.model.VKApiCommunitySettings.parse((JSONObject) response, type);
            }
        }, receiver);
    }

    /** groups.edit with the changed settings (groups.getSettings' names); the result is the community's id. */
    public static String editCommunity(int groupId, Map<String, String> changes, ResultReceiver receiver) {
        Map<String, Object> params = params("group_id", Math.abs(groupId));
        params.putAll(changes);
        return run(new ValueRequest<>("groups.edit", params, groupId), receiver);
    }

    /** groups.create: type is the position in entries_group_types, subtype a public page's (one-based); the result is the community. */
    public static String createCommunity(String title, String description, int type, int subtype, ResultReceiver receiver) {
        return run(new WholeRequest<>("groups.create", params("title", title, "description", description,
                "type", new String[]{"group", "public", "event"}[type], "subtype", subtype), VKApiCommunityFull.class), receiver);
    }

    /** account.unban; the result is the user's id. */
    public static String unbanUser(int userId, ResultReceiver receiver) {
        return run(new ValueRequest<>("account.unban", params("owner_id", userId), userId), receiver);
    }

    /** account.getBanned (VKUsersArray). */
    public static String getBannedUsers(int offset, int count, ResultReceiver receiver) {
        return run(new ListRequest<>("account.getBanned", params("offset", offset, "count", count,
                "fields", LIST_FIELDS), VKUsersArray.class, null, "profiles"), receiver);
    }

    /** newsfeed.getBanned (VKUsersArray): the hidden users, or the hidden communities. */
    public static String getHiddenSources(boolean users, ResultReceiver receiver) {
        return run(new ListRequest<>("newsfeed.getBanned", params("extended", 1, "fields", LIST_FIELDS),
                VKUsersArray.class, null, users ? new String[]{"members", "profiles"} : new String[]{"groups"}), receiver);
    }

    /** newsfeed.deleteBan of a user or (negative id) a community; the result is the id without sign. */
    public static String unhideSource(int sourceId, boolean user, ResultReceiver receiver) {
        int id = Math.abs(sourceId);
        return run(new ValueRequest<>("newsfeed.deleteBan", params(user ? "user_ids" : "group_ids", id), id), receiver);
    }

    /** stories.getBanned (VKUsersArray): who is kept from seeing the user's stories. */
    public static String getBlockedUsers(int offset, int count, ResultReceiver receiver) {
        return run(new ListRequest<>("stories.getBanned", params("extended", 1, "fields", LIST_FIELDS),
                VKUsersArray.class, null, "profiles"), receiver);
    }

    /** stories.unbanOwner; the result is the user's id. */
    public static String unblockUser(int userId, ResultReceiver receiver) {
        return run(new ValueRequest<>("stories.unbanOwner", params("owners_ids", userId), userId), receiver);
    }

    /** stories.getViewers (VKUsersArray). */
    public static String getStoryViewers(int storyId, int ownerId, int offset, int count, ResultReceiver receiver) {
        return run(new ListRequest<>("stories.getViewers", params("owner_id", ownerId, "story_id", storyId,
                "offset", offset, "count", count, "extended", 1, "fields", LIST_FIELDS), VKUsersArray.class, "user"), receiver);
    }

    /** fave.getPages of users (VKUsersArray). */
    public static String getFaveUsers(int offset, int count, ResultReceiver receiver) {
        return run(new ListRequest<>("fave.getPages", params("type", "users", "offset", offset, "count", count,
                "fields", LIST_FIELDS), VKUsersArray.class, "user"), receiver);
    }

    public static String addUserToFaves(int userId, ResultReceiver receiver) {
        return run(new ValueRequest<>("fave.addPage", params("user_id", userId), userId), receiver);
    }

    /** fave.removePage of a user; the result is the user's id. */
    public static String removeUserFromFaves(int userId, ResultReceiver receiver) {
        return run(new ValueRequest<>("fave.removePage", params("user_id", userId), userId), receiver);
    }

    public static String removeFaveUser(int userId, ResultReceiver receiver) {
        return removeUserFromFaves(userId, receiver);
    }

    public static String addGroupToFaves(int groupId, ResultReceiver receiver) {
        return run(new ValueRequest<>("fave.addPage", params("group_id", Math.abs(groupId)), groupId), receiver);
    }

    public static String removeGroupFromFaves(int groupId, ResultReceiver receiver) {
        return run(new ValueRequest<>("fave.removePage", params("group_id", Math.abs(groupId)), groupId), receiver);
    }

    /** wall.subscribe: the owner's new posts are notified. */
    public static String subscribeToPosts(int ownerId, ResultReceiver receiver) {
        return run(new ValueRequest<>("wall.subscribe", params("owner_id", ownerId), ownerId), receiver);
    }

    public static String unsubscribeFromPosts(int ownerId, ResultReceiver receiver) {
        return run(new ValueRequest<>("wall.unsubscribe", params("owner_id", ownerId), ownerId), receiver);
    }

    // ---------------------------------------------------------------------------------------
    // Communities

    /** groups.get of the user's communities (VKApiCommunityArray). */
    public static String getCommunities(int offset, int count, ResultReceiver receiver) {
        return run(new ApiRequest<VKApiCommunityArray>("groups.get", params("extended", 1, "offset", offset,
                "count", count, "fields", COMMUNITY_FIELDS), VKApiCommunityArray.class), receiver);
    }

    /** groups.get of the user's (null: the signed-in user's, also kept in the cache) communities. */
    public static String getCommunities(String userId, ResultReceiver receiver) {
        return run(new CommunitiesRequest(userId, null), receiver);
    }

    /** The communities the user manages (filter moderator). */
    public static String getModeratedCommunities(String userId, ResultReceiver receiver) {
        return run(new CommunitiesRequest(userId, "moderator"), receiver);
    }

    public static String getUserGroups(String userId, ResultReceiver receiver) {
        return run(new CommunitiesRequest(userId, "groups"), receiver);
    }

    public static String getUserEvents(String userId, ResultReceiver receiver) {
        return run(new CommunitiesRequest(userId, "events"), receiver);
    }

    /** groups.get (VKApiCommunityArray); the signed-in user's list is stored. */
    static class CommunitiesRequest extends ApiRequest<VKApiCommunityArray> {
        private final boolean own;

        CommunitiesRequest(String userId, String filter) {
            super("groups.get", params("user_id", userId, "filter", filter, "extended", 1, "count", 1000,
                    "fields", COMMUNITY_FIELDS + ",start_date"), VKApiCommunityArray.class);
            own = userId == null;
        }

        @Override
        public VKApiCommunityArray call() throws ExceptionWithErrorCode {
            VKApiCommunityArray communities = super.call();
            if (own && communities != null) {
                PhotoStorage.saveCommunities(communities);
            }
            return communities;
        }
    }

    /** The account's sticker products (store.getProducts), kept for the sticker picker (AppSettings.getStickerProducts). */
    public static String getTagName(ResultReceiver receiver) {
        return run(new ApiRequest<Object>("store.getProducts", params("type", "stickers", "filters", "active", "extended", 1), null) {
            @Override
            protected Object parse(Object response) {
                AppSettings.setStickerProducts(response.toString());
                return response;
            }
        }, receiver);
    }

    /** groups.join, or groups.leave when join is false; the result is the community's id. */
    public static String joinGroup(int groupId, boolean join, ResultReceiver receiver) {
        int id = Math.abs(groupId);
        return run(new ValueRequest<>(join ? "groups.join" : "groups.leave", params("group_id", id), id), receiver);
    }

    /** groups.leave; the result is the community's id. */
    public static String leaveGroup(int groupId, ResultReceiver receiver) {
        return joinGroup(groupId, false, receiver);
    }

    public static String leaveCommunity(int groupId, ResultReceiver receiver) {
        return leaveGroup(groupId, receiver);
    }

    // ---------------------------------------------------------------------------------------
    // Messages, notifications

    /** messages.getConversations with the peers (VKApiConversations). */
    public static String getConversations(int offset, int count, ResultReceiver receiver) {
        return run(new WholeRequest<>("messages.getConversations", params("offset", offset, "count", count,
                "extended", 1, "fields", LIST_FIELDS), VKApiConversations.class), receiver);
    }

    /** messages.deleteConversation; the result is the peer id. */
    public static String deleteConversation(int peerId, ResultReceiver receiver) {
        return run(new ValueRequest<>("messages.deleteConversation", params("peer_id", peerId), peerId), receiver);
    }

    /** messages.createChat; the result is the new chat's id. */
    public static String createChat(String title, Collection<VKApiUserFull> users, ResultReceiver receiver) {
        List<Integer> ids = new ArrayList<>();
        for (VKApiUserFull user : users) {
            ids.add(user.id);
        }
        return run(new ApiRequest<Integer>("messages.createChat", params("user_ids", join(ids), "title", title), null), receiver);
    }

    /** notifications.get (VKApiNotificationsResult): page 0 from the start, else the next page. */
    public static String getNotifications(int page, ResultReceiver receiver) {
        return run(new NotificationsRequest(page), receiver);
    }

    /** wall.getComment: one comment (VKApiCommentsExtended), with its authors when extended. */
    public static String getComments(String ownerId, int commentId, boolean extended, ResultReceiver receiver) {
        return run(new WholeRequest<>("wall.getComment", params("owner_id", ownerId, "comment_id", commentId,
                "extended", flag(extended), "fields", LIST_FIELDS), VKApiCommentsExtended.class), receiver);
    }

    // ---------------------------------------------------------------------------------------
    // Walls and posts

    /** wall.get with extended=1 (VKApiPostsExtended), with the market items when asked. */
    public static String getWall(int ownerId, String filter, boolean withMarket, int offset, int count,
                                 ResultReceiver receiver) {
        return run(new WallRequest(ownerId, filter, withMarket, offset, count), receiver);
    }

    /** The suggested or postponed posts of a wall. */
    public static String getWallFiltered(int ownerId, String filter, int offset, int count, ResultReceiver receiver) {
        return getWall(ownerId, filter, false, offset, count, receiver);
    }

    /** The user's own posts on the own wall. */
    public static String getPagedPosts(int offset, int count, ResultReceiver receiver) {
        return getWall(0, "owner", false, offset, count, receiver);
    }

    /** fave.get of posts (VKApiPostsExtended). */
    public static String getFavoritePosts(int offset, int count, ResultReceiver receiver) {
        return run(new FavePostsRequest(offset, count), receiver);
    }

    /** wall.getById (VKApiNews) of posts named "owner_post". The mode the callers pass changes nothing. */
    public static String getPostsById(int mode, List<String> posts, ResultReceiver receiver) {
        return run(new WholeRequest<>("wall.getById", params("posts", join(posts), "extended", 1,
                "copy_history_depth", 2, "fields", LIST_FIELDS), VKApiNews.class), receiver);
    }

    /** Posts with the hashtags (VKApiPostsExtended): wall.search on the owner's wall, else newsfeed.search. */
    public static String searchHashtags(List<String> hashtags, String owner, ResultReceiver receiver) {
        StringBuilder query = new StringBuilder();
        for (String tag : hashtags) {
            if (query.length() > 0) {
                query.append(' ');
            }
            query.append(tag.startsWith("#") ? tag : "#" + tag);
        }
        if (TextUtils.isEmpty(owner)) {
            return run(new WholeRequest<>("newsfeed.search", params("q", query.toString(), "count", 30, "extended", 1,
                    "fields", LIST_FIELDS), VKApiPostsExtended.class), receiver);
        }
        boolean numeric = owner.matches("-?\\d+");
        return run(new WholeRequest<>("wall.search", params(numeric ? "owner_id" : "domain", owner,
                "query", query.toString(), "count", 30, "extended", 1, "fields", LIST_FIELDS), VKApiPostsExtended.class), receiver);
    }

    /** status.set of the user, or of the community when communityId is not 0; the result is the text. */
    public static String setStatus(String text, int communityId, ResultReceiver receiver) {
        return run(new ValueRequest<>("status.set", params("text", text,
                "group_id", communityId != 0 ? Math.abs(communityId) : null), text), receiver);
    }

    /** fave.addPost or fave.removePost, as the post's is_favorite now says; the result is the post's id. */
    public static String setFavorite(VKApiPost post, ResultReceiver receiver) {
        return run(new ValueRequest<>(post.is_favorite ? "fave.addPost" : "fave.removePost",
                params("owner_id", post.owner_id, "id", post.id), post.id), receiver);
    }

    public static String setBookmark(VKApiPost post, ResultReceiver receiver) {
        return setFavorite(post, receiver);
    }

    /** fave.addPost; the result is the post's id. */
    public static String addToFavorites(VKApiPost post, ResultReceiver receiver) {
        return run(new ValueRequest<>("fave.addPost", params("owner_id", post.owner_id, "id", post.id), post.id), receiver);
    }

    public static String removeFromFavorites(VKApiPost post, ResultReceiver receiver) {
        return run(new ValueRequest<>("fave.removePost", params("owner_id", post.owner_id, "id", post.id), post.id), receiver);
    }

    /** wall.post of a postponed post, which publishes it now; the result is the post's id. */
    public static String publishPostponed(VKApiPost post, ResultReceiver receiver) {
        return run(new ValueRequest<>("wall.post", params("owner_id", post.owner_id, "post_id", post.id), post.id), receiver);
    }

    /** wall.delete; the result is "owner_post". */
    public static String deletePost(int ownerId, int postId, ResultReceiver receiver) {
        return run(new ValueRequest<>("wall.delete", params("owner_id", ownerId, "post_id", postId),
                ownerId + "_" + postId), receiver);
    }

    /** wall.pin; the result is the post's id. */
    public static String pinPost(int ownerId, int postId, ResultReceiver receiver) {
        return run(new ValueRequest<>("wall.pin", params("owner_id", ownerId, "post_id", postId), postId), receiver);
    }

    public static String unpinPost(int ownerId, int postId, ResultReceiver receiver) {
        return run(new ValueRequest<>("wall.unpin", params("owner_id", ownerId, "post_id", postId), postId), receiver);
    }

    /** wall.repost to the own wall; the result is the new repost count. */
    public static String repostToWall(CharSequence object, String message, ResultReceiver receiver) {
        return run(new RepostRequest(params("object", String.valueOf(object), "message", message)), receiver);
    }

    public static String repostToCommunity(CharSequence object, int communityId, String message, ResultReceiver receiver) {
        return run(new RepostRequest(params("object", String.valueOf(object), "group_id", Math.abs(communityId),
                "message", message)), receiver);
    }

    /**
     * The news feed (VKApiNews). The filter is a position of the news filter list (0 news, 1
     * recommended, 2 friends, 3 communities, 4 photos, 5 videos) or a negated friend-list id; the
     * page starts at startFrom (a next_from) or, when startTime is set, takes the posts since then.
     */
    public static String getNews(int filter, String startFrom, long startTime, int count, ResultReceiver receiver) {
        String method = filter == 1 ? "newsfeed.getRecommended" : "newsfeed.get";
        String filters = filter == 4 ? "photo,wall_photo" : filter == 5 ? "video" : filter == 1 ? null : "post";
        String sources = filter == 2 ? "friends" : filter == 3 ? "groups,pages" : filter < 0 ? "list" + (-filter) : null;
        return run(new WholeRequest<>(method, params("filters", filters, "source_ids", sources,
                "start_from", startFrom, "start_time", startTime > 0 ? startTime : null, "count", count,
                "fields", LIST_FIELDS), VKApiNews.class), receiver);
    }

    /** newsfeed.search: the posts whose text holds the query, a page as VKApiNews from startFrom. */
    public static String searchNews(String query, String startFrom, int count, ResultReceiver receiver) {
        return run(new WholeRequest<>("newsfeed.search", params("q", query, "start_from", startFrom, "count", count,
                "extended", 1, "fields", LIST_FIELDS), VKApiNews.class), receiver);
    }

    /** stories.get of the owner, or of the feed when ownerId is 0 (Stories). */
    public static String getStories(int ownerId, ResultReceiver receiver) {
        return run(new StoriesRequest(ownerId), receiver);
    }

    /** stories.delete; the result is "owner_id". */
    public static String deleteStory(int ownerId, int storyId, ResultReceiver receiver) {
        return run(new ValueRequest<>("stories.delete", params("owner_id", ownerId, "story_id", storyId),
                ownerId + "_" + storyId), receiver);
    }

    /** board.editTopic, or board.addTopic for a topic without an id (a new one); the result is the title. */
    public static String editTopic(int topicId, int groupId, String title, ResultReceiver receiver) {
        return run(topicId == 0 ? new ValueRequest<>("board.addTopic", params("group_id", Math.abs(groupId), "title", title), title)
                : new ValueRequest<>("board.editTopic", params("group_id", Math.abs(groupId), "topic_id", topicId, "title", title), title), receiver);
    }

    /** board.getTopics of a community (a VKList of VKApiTopic). */
    public static String getTopics(int groupId, int offset, int count, ResultReceiver receiver) {
        return run(new ItemsRequest<>("board.getTopics", params("group_id", Math.abs(groupId), "offset", offset,
                "count", count, "extended", 1), VKApiTopic.class, null), receiver);
    }

    /** groups.getMembers of the community (VKUsersArray): all of them, or the user's friends among them. */
    public static String getCommunityMembers(int groupId, int offset, int count, boolean friendsOnly, ResultReceiver receiver) {
        return run(new ApiRequest<VKUsersArray>("groups.getMembers", params("group_id", Math.abs(groupId), "offset", offset,
                "count", count, "filter", friendsOnly ? "friends" : null, "fields", LIST_FIELDS), VKUsersArray.class), receiver);
    }

    /** board.getComments of the topic with their authors, and the community (groupId) whose board it is. */
    public static String getComments(int topicId, int groupId, int offset, int count, ResultReceiver receiver) {
        return run(new TopicCommentsRequest(topicId, Math.abs(groupId), offset, count), receiver);
    }

    /** board.createComment of a text or a sticker payload (as the community when fromGroup); the result is the topic's id. */
    public static String buildSendTextRequest(int topicId, int groupId, String text, List<String> attachments,
                                              boolean fromGroup, String payload, ResultReceiver receiver) {
        return run(new ValueRequest<>("board.createComment", params("group_id", Math.abs(groupId), "topic_id", topicId,
                "message", text, "attachments", attachments != null && !attachments.isEmpty() ? join(attachments) : null,
                "from_group", fromGroup ? 1 : null, "sticker_id", payload), topicId), receiver);
    }

    /** board.deleteComment; the result is the comment's id. */
    public static String deleteComment(int groupId, int topicId, int commentId, ResultReceiver receiver) {
        return run(new ValueRequest<>("board.deleteComment", params("group_id", Math.abs(groupId), "topic_id", topicId,
                "comment_id", commentId), commentId), receiver);
    }

    public static String deleteTopic(int groupId, int topicId, ResultReceiver receiver) {
        return topicAction("board.deleteTopic", groupId, topicId, receiver);
    }

    public static String pinTopic(int groupId, int topicId, ResultReceiver receiver) {
        return topicAction("board.fixTopic", groupId, topicId, receiver);
    }

    public static String unpinTopic(int groupId, int topicId, ResultReceiver receiver) {
        return topicAction("board.unfixTopic", groupId, topicId, receiver);
    }

    public static String openTopic(int groupId, int topicId, ResultReceiver receiver) {
        return topicAction("board.openTopic", groupId, topicId, receiver);
    }

    public static String closeTopic(int groupId, int topicId, ResultReceiver receiver) {
        return topicAction("board.closeTopic", groupId, topicId, receiver);
    }

    private static String topicAction(String method, int groupId, int topicId, ResultReceiver receiver) {
        return run(new ValueRequest<>(method, params("group_id", Math.abs(groupId), "topic_id", topicId), topicId), receiver);
    }

    public static String likeComment(String type, int ownerId, int commentId, String accessKey, ResultReceiver receiver) {
        return addLike(type, ownerId, commentId, accessKey, receiver);
    }

    public static String unlikeComment(String type, int ownerId, int commentId, ResultReceiver receiver) {
        return deleteLike(type, ownerId, commentId, receiver);
    }

    /** board.getComments, then groups.getById of the community: a VKApiTopicCommentsExtended. */
    static class TopicCommentsRequest extends ApiRequest<Object> {
        private final int groupId;

        TopicCommentsRequest(int topicId, int groupId, int offset, int count) {
            super("board.getComments", params("group_id", groupId, "topic_id", topicId, "offset", offset, "count", count,
                    "need_likes", 1, "need_poll", 1, "extended", 1, "fields", LIST_FIELDS), null);
            this.groupId = groupId;
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            Object comments = super.call();
            try {
                JSONObject answer = new JSONObject().put("comments", comments).put("owner_group",
                        ((JSONArray) raw("groups.getById", params("group_id", groupId))).getJSONObject(0));
                return model(VKApiTopicCommentsExtended.class, answer);
            } catch (JSONException e) {
                throw badAnswer(e, "groups.getById");
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // The apps catalog and the places database

    /** apps.getCatalog: a page of the catalog in the sort and genre (0 for all) given. */
    public static String getAppsCatalog(String sort, int genreId, int offset, int count, ResultReceiver receiver) {
        return run(new WholeRequest<>("apps.getCatalog", params("sort", sort, "genre_id", genreId, "offset", offset,
                "count", count), VKApiGetCatalogResponse.class), receiver);
    }

    /** database.getCountries whose title starts with the query (all for an empty one). */
    public static String getCountries(String query, ResultReceiver receiver) {
        return run(new ItemsRequest<>("database.getCountries", params("need_all", 1, "q", query, "count", 1000),
                VKApiCountry.class, null), receiver);
    }

    /** database.getCities of the country (0 for every country) whose title starts with the query. */
    public static String getCities(int countryId, String query, ResultReceiver receiver) {
        return run(new ItemsRequest<>("database.getCities", params("country_id", countryId, "q", query, "count", 1000),
                VKApiCity.class, null), receiver);
    }

    // ---------------------------------------------------------------------------------------
    // The analyzer's clean-up

    /** execute.getLikesStats: how many posts, photos, videos, ... the user liked. */
    public static String getLikesStats(ResultReceiver receiver) {
        return run(new WholeRequest<>("execute.getLikesStats", params(), VKApiLikesStatsResponse.class), receiver);
    }

    /** execute.clearLikes: takes back a batch of the user's likes of the type, from the offset on. */
    public static String clearLikes(String type, int offset, ResultReceiver receiver) {
        return run(new WholeRequest<>("execute.clearLikes", params("type", type, "offset", offset),
                VKApiClearLikesResponse.class), receiver);
    }

    /**
     * execute.getDialogStats: a batch of the conversation's messages after startMessageId, oldest
     * first, each as [id, date, type (1 the user's own, 0 the other's), words], with the
     * conversation's message count and the batch's last id.
     */
    public static String getDialogStats(int peerId, int startMessageId, ResultReceiver receiver) {
        return run(new WholeRequest<>("execute.getDialogStats", params("peer_id", peerId,
                "start_message_id", startMessageId), VKApiDialogStatsResponse.class), receiver);
    }

    /** execute.getAttachmentsStat: how many attachments of the media type the conversation holds. */
    public static String getAttachmentsStat(int peerId, String mediaType, ResultReceiver receiver) {
        return run(new ApiRequest<VKApiAttachmentStat>("execute.getAttachmentsStat", params("peer_id", peerId,
                "media_type", mediaType), null) {
            @Override
            protected VKApiAttachmentStat parse(Object response) {
                return new VKApiAttachmentStat((JSONObject) response);
            }
        }, receiver);
    }

    /** execute.clearWall: deletes a batch of the user's wall posts; the answer counts those left. */
    public static String clearWall(ResultReceiver receiver) {
        return run(new WholeRequest<>("execute.clearWall", params(), VKApiClearWallResponse.class), receiver);
    }

    /**
     * execute.getAnalyzerCount: how many the analyzer's clean-up of the type (requests, dead_friends,
     * dead_followers, groups) would remove.
     */
    public static String getAnalyzerCount(String type, ResultReceiver receiver) {
        return run(new CountRequest("execute.getAnalyzerCount", params("type", type)), receiver);
    }

    /** execute.clearAnalyzer: removes what getAnalyzerCount counts; the answer counts those left. */
    public static String clearAnalyzer(String type, ResultReceiver receiver) {
        return run(new CountRequest("execute.clearAnalyzer", params("type", type)), receiver);
    }

    /** How many posts the user's wall holds (wall.get's count). */
    public static String getWallPostsCount(ResultReceiver receiver) {
        return run(new CountRequest("wall.get", params("count", 1)), receiver);
    }

    /** The answer's "count". */
    static class CountRequest extends ApiRequest<Integer> {
        CountRequest(String method, Map<String, ?> params) {
            super(method, params, null);
        }

        @Override
        protected Integer parse(Object response) {
            return ((JSONObject) response).optInt("count");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Documents

    /** docs.get of the owner, or of the user when ownerId is 0 (a VKList of VKApiDocument). */
    public static String getDocuments(int ownerId, int offset, int count, ResultReceiver receiver) {
        return run(new ItemsRequest<>("docs.get", params("owner_id", ownerId != 0 ? ownerId : null, "offset", offset,
                "count", count), VKApiDocument.class, null), receiver);
    }

    /** docs.add: a copy of the document in the user's documents; the result is the copy's id. */
    public static String addDocument(int ownerId, int docId, String accessKey, ResultReceiver receiver) {
        return run(new ApiRequest<Integer>("docs.add", params("owner_id", ownerId, "doc_id", docId,
                "access_key", accessKey), null), receiver);
    }

    /** docs.delete; the result is "owner_id". */
    public static String deleteDocument(int ownerId, int docId, ResultReceiver receiver) {
        return run(new ValueRequest<>("docs.delete", params("owner_id", ownerId, "doc_id", docId),
                ownerId + "_" + docId), receiver);
    }

    // ---------------------------------------------------------------------------------------
    // Videos

    /** video.get of the owner's videos (0: the user's), or of one album; Integer.MIN_VALUE is none. */
    public static String getVideos(int ownerId, int albumId, int offset, int count, ResultReceiver receiver) {
        return run(new ListRequest<>("video.get", params("owner_id", ownerId != 0 ? ownerId : null,
                "album_id", albumId != Integer.MIN_VALUE ? albumId : null, "offset", offset, "count", count),
                VKVideoArray.class, null), receiver);
    }

    /** video.get of the videos named by "owner_id_id" (a VKVideoArray). */
    public static String requestVideosById(ArrayList<String> ids, boolean extended, ResultReceiver receiver) {
        return run(new ListRequest<>("video.get", params("videos", TextUtils.join(",", ids),
                "extended", flag(extended)), VKVideoArray.class, null), receiver);
    }

    /** video.getAlbums of the owner, 0 for the user's (a VKList of VKApiVideoAlbum). */
    public static String getVideoAlbums(int ownerId, int offset, int count, ResultReceiver receiver) {
        return run(new ItemsRequest<>("video.getAlbums", params("owner_id", ownerId != 0 ? ownerId : null,
                "offset", offset, "count", count), VKApiVideoAlbum.class, null), receiver);
    }

    /** video.search with its filters (an empty length or date filter is left out; the flags are 0 or 1). */
    public static String requestVideoSearch(String query, String sort, String length, String date, int hd, int adult,
            int own, int offset, int count, ResultReceiver receiver) {
        return run(new ListRequest<>("video.search", params("q", query, "sort", sort,
                "filters", TextUtils.isEmpty(length) ? null : length, "date", TextUtils.isEmpty(date) ? null : date,
                "hd", hd, "adult", adult, "search_own", own, "offset", offset, "count", count),
                VKVideoArray.class, null), receiver);
    }

    // ---------------------------------------------------------------------------------------
    // Bookmarked videos, products and links

    /** fave.get of videos (VKVideoArray). */
    public static String getFaveVideos(int offset, int count, ResultReceiver receiver) {
        return run(new ListRequest<>("fave.get", params("item_type", "video", "offset", offset, "count", count),
                VKVideoArray.class, "video"), receiver);
    }

    /** An owner's market items and albums (VkApiMarketsWithAlbums). */
    public static String getMarkets(int ownerId, int albumId, int offset, int count, ResultReceiver receiver) {
        return run(new MarketsRequest(ownerId, albumId, offset, count), receiver);
    }

    /** fave.get of products (VKMarketArray). */
    public static String getFaveMarkets(int offset, int count, ResultReceiver receiver) {
        return run(new ListRequest<>("fave.get", params("item_type", "product", "offset", offset, "count", count),
                VKMarketArray.class, "product"), receiver);
    }

    /** fave.get of links (a VKList of VKApiLink). */
    public static String getFaveLinks(int offset, int count, ResultReceiver receiver) {
        return run(new ItemsRequest<>("fave.get", params("item_type", "link", "offset", offset, "count", count),
                VKApiLink.class, "link"), receiver);
    }

    // ---------------------------------------------------------------------------------------
    // Bookmarked articles

    /** fave.get of articles (VKArticleArray). */
    public static String getLinks(int offset, int count, ResultReceiver receiver) {
        return run(new ListRequest<>("fave.get", params("item_type", "article", "offset", offset, "count", count),
                VKArticleArray.class, "article"), receiver);
    }

    /** Takes the article out of the bookmarks; the result is its url. */
    public static String articleAction(int ownerId, int articleId, ResultReceiver receiver) {
        return run(new RemoveArticleRequest(ownerId, articleId), receiver);
    }

    // ---------------------------------------------------------------------------------------
    // Polls

    /** polls.getById (VKApiPoll). */
    public static String getPoll(int pollId, int ownerId, boolean isBoard, ResultReceiver receiver) {
        return run(new ApiRequest<VKApiPoll>("polls.getById", params("poll_id", pollId, "owner_id", ownerId,
                "is_board", flag(isBoard)), VKApiPoll.class), receiver);
    }

    /** polls.addVote for the answers; the result is the API's 1. */
    public static String addVote(int ownerId, int pollId, ArrayList<Long> answerIds, boolean isBoard, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("polls.addVote", params("owner_id", ownerId, "poll_id", pollId,
                "answer_ids", join(answerIds), "is_board", flag(isBoard)), null), receiver);
    }

    /** polls.deleteVote: the user's vote for the answer is taken back; the result is the API's 1. */
    public static String deleteVote(int ownerId, int pollId, int answerId, boolean isBoard, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("polls.deleteVote", params("owner_id", ownerId, "poll_id", pollId,
                "answer_id", answerId, "is_board", flag(isBoard)), null), receiver);
    }

    /** polls.getVoters of the answers, as one VKUsersArray whose count is that of all their voters. */
    public static String getVoters(int ownerId, int pollId, int[] answerIds, boolean isBoard, int offset, int count,
                                   boolean friendsOnly, ResultReceiver receiver) {
        List<Integer> ids = new ArrayList<>();
        for (int id : answerIds) {
            ids.add(id);
        }
        return run(new ApiRequest<VKUsersArray>("polls.getVoters", params("owner_id", ownerId, "poll_id", pollId,
                "answer_ids", join(ids), "is_board", flag(isBoard), "offset", offset, "count", count,
                "friends_only", flag(friendsOnly), "fields", LIST_FIELDS), VKUsersArray.class) {
            @Override
            protected VKUsersArray parse(Object response) throws Exception {
                JSONArray answers = (JSONArray) response;
                JSONArray users = new JSONArray();
                int total = 0;
                for (int i = 0; i < answers.length(); i++) {
                    JSONObject voters = answers.getJSONObject(i).getJSONObject("users");
                    total += voters.optInt("count");
                    for (int j = 0; j < voters.getJSONArray("items").length(); j++) {
                        users.put(voters.getJSONArray("items").get(j));
                    }
                }
                return super.parse(new JSONObject().put("count", total).put("items", users));
            }
        }, receiver);
    }

    /** polls.create (VKApiPoll). */
    public static String createPoll(int ownerId, String question, List<String> answers, boolean anonymous,
                                    boolean multiple, ResultReceiver receiver) {
        return run(new ApiRequest<VKApiPoll>("polls.create", params("owner_id", ownerId != 0 ? ownerId : null,
                "question", question, "add_answers", new JSONArray(answers).toString(),
                "is_anonymous", flag(anonymous), "is_multiple", flag(multiple)), VKApiPoll.class), receiver);
    }

    /** polls.edit: answers added, changed (by id) and deleted. */
    public static String editPoll(int ownerId, int pollId, String question, List<String> added, Map<String, String> edited,
                                  Collection<Integer> deleted, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("polls.edit", params("owner_id", ownerId, "poll_id", pollId,
                "question", question,
                "add_answers", added != null && !added.isEmpty() ? new JSONArray(added).toString() : null,
                "edit_answers", edited != null && !edited.isEmpty() ? new JSONObject(edited).toString() : null,
                "delete_answers", deleted != null && !deleted.isEmpty() ? new JSONArray(deleted).toString() : null),
                null), receiver);
    }

    /** notes.get of the user, or of the signed-in one for 0 (a VKList of VKApiNote). */
    public static String getNotes(int userId, int offset, int count, ResultReceiver receiver) {
        return run(new ItemsRequest<>("notes.get", params("user_id", userId != 0 ? userId : null, "offset", offset,
                "count", count), VKApiNote.class, null), receiver);
    }

    // ---------------------------------------------------------------------------------------
    // Photos

    /** The photos the user liked (fave.getPhotos). */
    public static String getPhotos(int offset, int count, ResultReceiver receiver) {
        return run(new ApiRequest<VKPhotoArray>("fave.getPhotos", params("offset", offset, "count", count), VKPhotoArray.class), receiver);
    }

    public static String getAlbumPhotos(ResultReceiver receiver, int albumId, int ownerId, int offset, int count) {
        // "All photos" (-1000) and the photos the user is marked on (-1001) are no albums of the API:
        // photos.getAll and photos.getUserPhotos list them
        return run(new ApiRequest<VKPhotoArray>(albumId == -1000 ? "photos.getAll" : albumId == -1001 ? "photos.getUserPhotos"
                : "photos.get", params("owner_id", ownerId, "user_id", albumId == -1001 ? ownerId : null,
                "album_id", albumId <= -1000 ? null : albumId,
                "offset", offset, "count", count, "extended", 1), VKPhotoArray.class), receiver);
    }

    /** The photos sent in a conversation, from startFrom on. */
    public static String getPeerPhotos(int peerId, int count, String startFrom, ResultReceiver receiver) {
        return run(new WholeRequest<>("messages.getHistoryAttachments", params("peer_id", peerId,
                "media_type", "photo", "count", count, "start_from", startFrom), VKApiAttachments.class), receiver);
    }

    public static String getConversationPhotos(int peerId, int count, String startFrom, ResultReceiver receiver) {
        return getPeerPhotos(peerId, count, startFrom, receiver);
    }

    /** The given photos as the API has them now. */
    public static String getPhotosInfo(ResultReceiver receiver, List<VKApiPhoto> photos) {
        StringBuilder ids = new StringBuilder();
        for (VKApiPhoto photo : photos) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(photo.owner_id).append('_').append(photo.id);
            if (photo.access_key != null) {
                ids.append('_').append(photo.access_key);
            }
        }
        return run(new ApiRequest<VKPhotoArray>("photos.getById", params("photos", ids, "extended", 1), VKPhotoArray.class), receiver);
    }

    public static String getAlbum(String ownerId, String albumId, ResultReceiver receiver) {
        return run(new ApiRequest<VKApiPhotoAlbum>("photos.getAlbums", params("owner_id", ownerId, "album_ids", albumId,
                "need_covers", 1, "photo_sizes", 1), VKApiPhotoAlbum.class), receiver);
    }

    /** The owner's albums with the photos of the special ones (a Map of VKApiPhotoAlbum to VKPhotoArray). */
    public static String getUserAlbums(ResultReceiver receiver, int ownerId) {
        return run(new AlbumsRequest(ownerId), receiver);
    }

    public static String getCurrentUserAlbums(ResultReceiver receiver) {
        return getUserAlbums(receiver, parseId(getInstance().getUserId()));
    }

    public static String getPhotoTags(int ownerId, int photoId, ResultReceiver receiver) {
        return run(new ApiRequest<VKTagArray>("photos.getTags", params("owner_id", ownerId, "photo_id", photoId), VKTagArray.class), receiver);
    }

    public static String deletePhoto(int ownerId, int photoId, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("photos.delete", params("owner_id", ownerId, "photo_id", photoId), null), receiver);
    }

    /** Deletes an album of the user, or of the community groupId when it is not 0. */
    public static String deleteAlbum(int albumId, int groupId, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("photos.deleteAlbum", params("album_id", albumId,
                "group_id", groupId != 0 ? groupId : null), null), receiver);
    }

    public static String setAlbumCover(int ownerId, int albumId, int photoId, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("photos.makeCover", params("owner_id", ownerId, "album_id", albumId,
                "photo_id", photoId), null), receiver);
    }

    /** Copies the photo into the user's saved photos. */
    public static String copyPhoto(int ownerId, int photoId, String accessKey, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("photos.copy", params("owner_id", ownerId, "photo_id", photoId,
                "access_key", accessKey), null), receiver);
    }

    /** A new album of the user; the result is the album. */
    public static String createAlbum(String title, String description, List<String> privacyView,
                                     List<String> privacyComment, ResultReceiver receiver) {
        return run(new ApiRequest<VKApiPhotoAlbum>("photos.createAlbum", params("title", title, "description", description,
                "privacy_view", TextUtils.join(",", privacyView), "privacy_comment", TextUtils.join(",", privacyComment)),
                VKApiPhotoAlbum.class), receiver);
    }

    public static String createGroupAlbum(String title, String description, int groupId, boolean uploadByAdminsOnly,
                                          boolean commentsDisabled, ResultReceiver receiver) {
        return run(new ApiRequest<VKApiPhotoAlbum>("photos.createAlbum", params("title", title, "description", description,
                "group_id", groupId, "upload_by_admins_only", flag(uploadByAdminsOnly),
                "comments_disabled", flag(commentsDisabled)), VKApiPhotoAlbum.class), receiver);
    }

    /** Saves the album's fields; a null privacy list leaves that setting as it is. */
    public static String editAlbum(int albumId, int ownerId, String title, String description, List<String> privacyView,
                                   List<String> privacyComment, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("photos.editAlbum", params("album_id", albumId, "owner_id", ownerId,
                "title", title, "description", description,
                "privacy_view", privacyView != null ? TextUtils.join(",", privacyView) : null,
                "privacy_comment", privacyComment != null ? TextUtils.join(",", privacyComment) : null), null), receiver);
    }

    public static String editGroupAlbum(int albumId, int ownerId, String title, String description, boolean uploadByAdminsOnly,
                                        boolean commentsDisabled, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("photos.editAlbum", params("album_id", albumId, "owner_id", ownerId,
                "title", title, "description", description, "upload_by_admins_only", flag(uploadByAdminsOnly),
                "comments_disabled", flag(commentsDisabled)), null), receiver);
    }

    /** A new main photo of the user or (negative id) community; the result is its profile afterwards. */
    public static String saveOwnerPhoto(int ownerId, File file, ResultReceiver receiver) {
        return run(new OwnerPhotoRequest(ownerId, file), receiver);
    }

    public static String uploadProfilePhoto(int userId, File file, ResultReceiver receiver) {
        return saveOwnerPhoto(userId, file, receiver);
    }

    /** Likes the item; the result is its new like count. */
    public static String addLike(String type, int ownerId, int itemId, String accessKey, ResultReceiver receiver) {
        return run(new LikesRequest("likes.add", params("type", type, "owner_id", ownerId, "item_id", itemId,
                "access_key", accessKey)), receiver);
    }

    public static String deleteLike(String type, int ownerId, int itemId, ResultReceiver receiver) {
        return run(new LikesRequest("likes.delete", params("type", type, "owner_id", ownerId, "item_id", itemId)), receiver);
    }

    // ---------------------------------------------------------------------------------------
    // A post's page and its comments

    /** The post with a page of its comments (of the thread of commentId when not 0) and who liked it. */
    public static String getPostComments(VKApiPost post, int offset, int count, int commentId, ResultReceiver receiver) {
        return run(new PostCommentsRequest(post.owner_id + "_" + post.id, offset, count, commentId), receiver);
    }

    /** The same for a post named by its owner and id, e.g. "-10" and "31". */
    public static String getPostCommentsByIds(String owner, String item, int offset, int count, ResultReceiver receiver) {
        return run(new PostCommentsRequest(owner + "_" + item, offset, count, 0), receiver);
    }

    /** wall.getComments (VKApiCommentsExtended): a further page of the post's comments. */
    public static String getComments(VKApiPost post, int offset, int count, int commentId, ResultReceiver receiver) {
        return run(new WholeRequest<>("wall.getComments", commentsParams(post.owner_id + "_" + post.id, offset, count,
                commentId), VKApiCommentsExtended.class), receiver);
    }

    /** wall.createComment of a text or a sticker payload, answering replyCommentId or, in a thread, its top comment. */
    public static String createComment(int ownerId, int postId, String text, List<String> attachments, int parentCommentId,
                                       int replyCommentId, String payload, ResultReceiver receiver) {
        return run(new ValueRequest<>("wall.createComment", params("owner_id", ownerId, "post_id", postId,
                "message", text, "attachments", attachments != null && !attachments.isEmpty() ? join(attachments) : null,
                "reply_to_comment", replyCommentId != 0 ? (Object) replyCommentId : parentCommentId != 0 ? (Object) parentCommentId : null,
                "sticker_id", payload), postId), receiver);
    }

    /** wall.deleteComment; the result is the comment's id. */
    public static String deleteComment(int ownerId, int commentId, ResultReceiver receiver) {
        return run(new ValueRequest<>("wall.deleteComment", params("owner_id", ownerId, "comment_id", commentId),
                commentId), receiver);
    }

    public static String like(String type, int ownerId, int itemId, String accessKey, ResultReceiver receiver) {
        return addLike(type, ownerId, itemId, accessKey, receiver);
    }

    public static String unlike(String type, int ownerId, int itemId, ResultReceiver receiver) {
        return deleteLike(type, ownerId, itemId, receiver);
    }

    private static Map<String, Object> commentsParams(String postId, int offset, int count, int commentId) {
        String[] ids = postId.split("_");
        return params("owner_id", ids[0], "post_id", ids[1], "offset", offset, "count", count,
                "comment_id", commentId != 0 ? commentId : null, "need_likes", 1, "extended", 1, "fields", LIST_FIELDS);
    }

    /** wall.getById, then (when the post is there) wall.getComments and likes.getList: a VKApiPostCommentsWithLikes. */
    static class PostCommentsRequest extends ApiRequest<Object> {
        private final String postId;
        private final int offset;
        private final int count;
        private final int commentId;

        PostCommentsRequest(String postId, int offset, int count, int commentId) {
            super("wall.getById", params("posts", postId, "extended", 1, "fields", LIST_FIELDS), null);
            this.postId = postId;
            this.offset = offset;
            this.count = count;
            this.commentId = commentId;
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            JSONObject item = (JSONObject) super.call();
            try {
                JSONObject answer = new JSONObject().put("item", item);
                if (item.optJSONArray("items") != null && item.getJSONArray("items").length() > 0) {
                    String[] ids = postId.split("_");
                    answer.put("comments", raw("wall.getComments", commentsParams(postId, offset, count, commentId)));
                    answer.put("liked_users", raw("likes.getList", params("type", "post", "owner_id", ids[0],
                            "item_id", ids[1], "extended", 1, "count", 10, "fields", "photo_50")));
                }
                return model(VKApiPostCommentsWithLikes.class, answer);
            } catch (JSONException e) {
                throw badAnswer(e, "wall.getComments");
            }
        }
    }

    // ---- the post composer and the editors

    /** wall.post of the user's own post (friends only when asked); the result is the new post's id. */
    public static String createPost(String text, List<String> attachments, boolean friendsOnly, long publishDate,
                                    double lat, double longitude, ResultReceiver receiver) {
        return createOwnerPost(0, text, attachments, false, false, publishDate, false, lat, longitude, receiver,
                "friends_only", flag(friendsOnly));
    }

    /**
     * wall.post on the owner's wall: as the community (from_group), signed, when asked; postponed to a
     * publishDate in seconds (0: now); at lat/longitude unless they are -1. The community's
     * can_upload_doc the composer hands in is not a parameter of the method.
     */
    public static String createOwnerPost(int ownerId, String text, List<String> attachments, boolean signed, boolean fromGroup,
                                         long publishDate, boolean canUploadDoc, double lat, double longitude,
                                         ResultReceiver receiver, Object... more) {
        Map<String, Object> params = params("owner_id", ownerId != 0 ? ownerId : null, "message", text,
                "attachments", attachments != null && !attachments.isEmpty() ? join(attachments) : null,
                "from_group", ownerId < 0 && fromGroup ? 1 : null, "signed", ownerId < 0 && signed ? 1 : null,
                "publish_date", publishDate > 0 ? publishDate : null,
                "lat", lat != -1 ? lat : null, "long", longitude != -1 ? longitude : null);
        params.putAll(params(more));
        return run(new WallPostRequest(params), receiver);
    }

    /**
     * wall.post once the composer's local files are on the owner's wall: a picked photo (its path) through
     * photos.getWallUploadServer, the upload and photos.saveWallPhoto, a file ("@upload_doc#" and its path)
     * through docs.getWallUploadServer, the upload and docs.save, a video ("@upload_video#" and its path) through
     * video.save and the upload to the address it gives.
     */
    static class WallPostRequest extends PostIdRequest {
        private final Map<String, Object> params;

        WallPostRequest(Map<String, Object> params) {
            super("wall.post", params);
            this.params = params;
        }

        @Override
        public Integer call() throws ExceptionWithErrorCode {
            Object ownerId = params.get("owner_id");
            Object groupId = ownerId != null && (Integer) ownerId < 0 ? -(Integer) ownerId : null;
            List<String> ids = new ArrayList<>();
            for (String name : String.valueOf(params.get("attachments")).split(",")) {
                if (name.startsWith("/")) {
                    ids.add(uploadPhoto(name, "photos.getWallUploadServer", "photos.saveWallPhoto", "group_id", groupId));
                } else if (name.startsWith("@upload_doc#")) {
                    ids.add(saveDocument(name, "doc", raw("docs.getWallUploadServer", params("group_id", groupId))));
                } else if (name.startsWith("@upload_video#")) {
                    File file = new File(name.substring(name.indexOf('#') + 1));
                    JSONObject saved = (JSONObject) raw("video.save", params("name", file.getName(), "group_id", groupId));
                    upload(saved.optString("upload_url"), "video_file", file, "video/*");
                    ids.add("video" + saved.optInt("owner_id") + "_" + saved.optInt("video_id"));
                } else {
                    ids.add(name);
                }
            }
            params.put("attachments", params.get("attachments") != null ? join(ids) : null);
            return new PostIdRequest("wall.post", params).call();
        }
    }

    /** wall.edit of the post's text, attachments, publish date (a postponed post's) and signature; the result is its id. */
    public static String editPost(int postId, int ownerId, String text, ArrayList<String> attachments, long publishDate,
                                  boolean signed, ResultReceiver receiver) {
        return run(new PostIdRequest("wall.edit", params("owner_id", ownerId, "post_id", postId, "message", text,
                "attachments", join(attachments), "publish_date", publishDate > 0 ? publishDate : null,
                "signed", flag(signed))), receiver);
    }

    /** wall.post of a post suggested by someone else: published as edited, signed and dated; the result is its id. */
    public static String editSuggestedPost(int ownerId, int postId, String text, ArrayList<String> attachments, boolean signed,
                                           long publishDate, ResultReceiver receiver) {
        return run(new PostIdRequest("wall.post", params("owner_id", ownerId, "post_id", postId, "message", text,
                "attachments", join(attachments), "publish_date", publishDate > 0 ? publishDate : null,
                "signed", flag(signed))), receiver);
    }

    /** messages.edit of a sent message's text and attachments, keeping what it forwards; the result is its id. */
    public static String editMessage(int messageId, int peerId, boolean isChat, String text, ArrayList<String> attachments,
                                     int[] forwardIds, ResultReceiver receiver) {
        return run(new ValueRequest<>("messages.edit", params("peer_id", util.UserFormatter.toPeerId(peerId, isChat),
                "message_id", messageId, "message", text, "attachment", attachments.isEmpty() ? null : join(attachments),
                "keep_forward_messages", forwardIds != null ? 1 : null), messageId), receiver);
    }

    /** wall.editComment; the result is the comment's id. */
    public static String editPostComment(int commentId, int ownerId, String text, ArrayList<String> attachments, ResultReceiver receiver) {
        return editComment("wall.editComment", commentId, text, attachments, receiver, "owner_id", ownerId);
    }

    public static String editTopicComment(int commentId, int groupId, int topicId, String text, ArrayList<String> attachments,
                                          ResultReceiver receiver) {
        return editComment("board.editComment", commentId, text, attachments, receiver, "group_id", Math.abs(groupId), "topic_id", topicId);
    }

    public static String editPhotoComment(int commentId, int ownerId, String text, ArrayList<String> attachments, ResultReceiver receiver) {
        return editComment("photos.editComment", commentId, text, attachments, receiver, "owner_id", ownerId);
    }

    public static String editVideoComment(int commentId, int ownerId, String text, ArrayList<String> attachments, ResultReceiver receiver) {
        return editComment("video.editComment", commentId, text, attachments, receiver, "owner_id", ownerId);
    }

    private static String editComment(String method, int commentId, String text, ArrayList<String> attachments,
                                      ResultReceiver receiver, Object... owner) {
        Map<String, Object> params = params(owner);
        params.putAll(params("comment_id", commentId, "message", text, "attachments", join(attachments)));
        return run(new ValueRequest<>(method, params, commentId), receiver);
    }

    /** A method whose answer is {post_id}: the post's id. */
    static class PostIdRequest extends ApiRequest<Integer> {
        PostIdRequest(String method, Map<String, ?> params) {
            super(method, params, null);
        }

        @Override
        protected Integer parse(Object response) {
            return ((JSONObject) response).optInt("post_id");
        }
    }

    // ---------------------------------------------------------------------------------------
    // A photo's and a video's page: the item with its owner, comments and likes

    /** The photo, its owner, its first comments and who liked it (VKApiPhotoCommentsWithLikes). */
    public static String loadComments(VKApiPhoto photo, int ownerId, int offset, int count, ResultReceiver receiver) {
        return run(new MediaCommentsRequest("photo", ownerId, photo.id, photo.access_key, offset, count,
                VKApiPhotoCommentsWithLikes.class), receiver);
    }

    /** photos.getComments (VKApiCommentsExtended): a further page of the photo's comments. */
    public static String loadCommentsPage(VKApiPhoto photo, int ownerId, int offset, int count, ResultReceiver receiver) {
        return mediaCommentsPage("photos.getComments", "photo_id", photo.id, ownerId, offset, count, receiver);
    }

    /** photos.createComment with text or a sticker (payload), from the community when fromGroup; the result is the photo's id. */
    public static String sendComment(int photoId, int ownerId, String text, List<String> attachments, boolean fromGroup,
                                     int replyCommentId, String payload, ResultReceiver receiver) {
        return createMediaComment("photos.createComment", "photo_id", photoId, ownerId, text, attachments, fromGroup,
                replyCommentId, payload, receiver);
    }

    /** photos.createComment or video.createComment (idKey names the item); the result is the item's id. */
    private static String createMediaComment(String method, String idKey, int id, int ownerId, String text, List<String> attachments,
                                             boolean fromGroup, int replyCommentId, String payload, ResultReceiver receiver) {
        return run(new ValueRequest<>(method, params("owner_id", ownerId, idKey, id, "message", text,
                "attachments", attachments != null && !attachments.isEmpty() ? join(attachments) : null,
                "from_group", fromGroup ? 1 : null, "reply_to_comment", replyCommentId != 0 ? replyCommentId : null,
                "sticker_id", payload), id), receiver);
    }

    /** The method (photos, video or market .getComments) as VKApiCommentsExtended: a further page of an item's comments. */
    private static String mediaCommentsPage(String method, String idKey, int id, int ownerId, int offset, int count,
                                            ResultReceiver receiver) {
        return run(new WholeRequest<>(method, params("owner_id", ownerId, idKey, id, "offset", offset, "count", count,
                "extended", 1, "need_likes", 1, "fields", LIST_FIELDS), VKApiCommentsExtended.class), receiver);
    }

    /** The method (video or market .deleteComment); the result is the comment's id. */
    private static String deleteMediaComment(String method, int ownerId, int commentId, ResultReceiver receiver) {
        return run(new ValueRequest<>(method, params("owner_id", ownerId, "comment_id", commentId), commentId), receiver);
    }

    /** The video, its owner, its first comments and who liked it (VKApiVideoCommentsWithLikes). */
    public static String getVideoCommentsWithLikes(VKApiVideo video, int ownerId, int offset, int count, ResultReceiver receiver) {
        return run(new MediaCommentsRequest("video", ownerId, video.id, video.access_key, offset, count,
                VKApiVideoCommentsWithLikes.class), receiver);
    }

    /** video.getComments (VKApiCommentsExtended): a further page of the video's comments. */
    public static String getVideoComments(VKApiVideo video, int ownerId, int offset, int count, ResultReceiver receiver) {
        return mediaCommentsPage("video.getComments", "video_id", video.id, ownerId, offset, count, receiver);
    }

    /** video.createComment, as sendComment does for a photo. */
    public static String createVideoComment(int videoId, int ownerId, String text, List<String> attachments, boolean fromGroup,
                                            int replyCommentId, String payload, ResultReceiver receiver) {
        return createMediaComment("video.createComment", "video_id", videoId, ownerId, text, attachments, fromGroup,
                replyCommentId, payload, receiver);
    }

    /** video.deleteComment; the result is the comment's id. */
    public static String deleteVideoComment(int ownerId, int commentId, ResultReceiver receiver) {
        return deleteMediaComment("video.deleteComment", ownerId, commentId, receiver);
    }

    /** video.add: another's video joins the videos of targetId. */
    public static String addVideo(int targetId, int videoId, int ownerId, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("video.add", params("target_id", targetId, "video_id", videoId,
                "owner_id", ownerId), null), receiver);
    }

    /** video.delete: the video leaves the videos of targetId (the user's when 0). */
    public static String deleteVideo(int ownerId, int videoId, int targetId, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("video.delete", params("owner_id", ownerId, "video_id", videoId,
                "target_id", targetId != 0 ? targetId : null), null), receiver);
    }

    public static String addVideoBookmark(int ownerId, int videoId, String accessKey, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("fave.addVideo", params("owner_id", ownerId, "id", videoId, "access_key", accessKey), null), receiver);
    }

    public static String removeVideoBookmark(int ownerId, int videoId, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("fave.removeVideo", params("owner_id", ownerId, "id", videoId), null), receiver);
    }

    /** The market item, its owner, its first comments and who liked it (VKApiMarketCommentsWithLikes). */
    public static String getMarketCommentsExtended(VKApiMarket market, int ownerId, int offset, int count, ResultReceiver receiver) {
        return run(new MediaCommentsRequest("market", ownerId, market.id, null, offset, count,
                VKApiMarketCommentsWithLikes.class), receiver);
    }

    /** market.getComments (VKApiCommentsExtended): a further page of the item's comments. */
    public static String getMarketComments(VKApiMarket market, int ownerId, int offset, int count, ResultReceiver receiver) {
        return mediaCommentsPage("market.getComments", "item_id", market.id, ownerId, offset, count, receiver);
    }

    /** market.createComment, as sendComment does for a photo. */
    public static String addMarketComment(int itemId, int ownerId, String text, List<String> attachments, boolean fromGroup,
                                          int replyCommentId, String payload, ResultReceiver receiver) {
        return createMediaComment("market.createComment", "item_id", itemId, ownerId, text, attachments, fromGroup,
                replyCommentId, payload, receiver);
    }

    /** market.deleteComment; the result is the comment's id. */
    public static String deleteMarketComment(int ownerId, int commentId, ResultReceiver receiver) {
        return deleteMediaComment("market.deleteComment", ownerId, commentId, receiver);
    }

    public static String editMarketComment(int commentId, int ownerId, String text, ArrayList<String> attachments, ResultReceiver receiver) {
        return editComment("market.editComment", commentId, text, attachments, receiver, "owner_id", ownerId);
    }

    public static String addMarketToFavorites(int ownerId, int itemId, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("fave.addProduct", params("owner_id", ownerId, "id", itemId), null), receiver);
    }

    public static String removeMarketFromFavorites(int ownerId, int itemId, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("fave.removeProduct", params("owner_id", ownerId, "id", itemId), null), receiver);
    }

    /** market.delete: the community's admin removes the item. */
    public static String deleteMarket(int ownerId, int itemId, ResultReceiver receiver) {
        return run(new ApiRequest<Object>("market.delete", params("owner_id", ownerId, "item_id", itemId), null), receiver);
    }

    /** Uploads the files into the album; the result is the saved photos (VKPhotoArray). */
    public static String uploadAlbumPhotos(VKApiPhotoAlbum album, List<String> paths, ResultReceiver receiver) {
        return run(new AlbumUploadRequest(album, paths), receiver);
    }

    /** photos.edit of each photo's new description; the result is the number of photos. */
    public static String editPhotos(Map<VKApiPhoto, String> captions, ResultReceiver receiver) {
        return run(new CaptionsRequest(captions), receiver);
    }

    /** photos.getUploadServer of the album, the files posted to it (file1, file2, ...), then photos.save. */
    static class AlbumUploadRequest extends ApiRequest<Object> {
        private final Integer groupId;
        private final List<String> paths;

        AlbumUploadRequest(VKApiPhotoAlbum album, List<String> paths) {
            super("photos.getUploadServer", params("album_id", album.id, "group_id", album.owner_id < 0 ? -album.owner_id : null), null);
            this.groupId = album.owner_id < 0 ? -album.owner_id : null;
            this.paths = paths;
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            JSONObject server = (JSONObject) super.call();
            JSONObject uploaded;
            try {
                MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (int i = 0; i < paths.size(); i++) {
                    File file = new File(paths.get(i));
                    body.addFormDataPart("file" + (i + 1), file.getName(), RequestBody.create(file, MediaType.parse("image/*")));
                }
                Request request = new Request.Builder().url(server.getString("upload_url")).post(body.build()).build();
                try (Response response = OwnerPhotoRequest.client.newCall(request).execute()) {
                    uploaded = new JSONObject(response.body().string());
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                throw new ExceptionWithErrorCode(e).setErrorType(1).setApiErrorCode(1);
            }
            return new ApiRequest<VKPhotoArray>("photos.save", params("album_id", uploaded.optInt("aid"), "group_id", groupId,
                    "server", uploaded.optString("server"), "photos_list", uploaded.optString("photos_list"),
                    "hash", uploaded.optString("hash")), VKPhotoArray.class).call();
        }
    }

    static class CaptionsRequest extends ApiRequest<Object> {
        private final Map<VKApiPhoto, String> captions;

        CaptionsRequest(Map<VKApiPhoto, String> captions) {
            super("photos.edit", params(), null);
            this.captions = captions;
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            for (Map.Entry<VKApiPhoto, String> caption : captions.entrySet()) {
                raw("photos.edit", params("owner_id", caption.getKey().owner_id, "photo_id", caption.getKey().id,
                        "caption", caption.getValue()));
            }
            return captions.size();
        }
    }

    /** The item ("photo" or "video") by id, then its owner, a page of its comments and up to 10 who liked it. */
    static class MediaCommentsRequest extends ApiRequest<Object> {
        private final String type;
        private final int ownerId;
        private final int itemId;
        private final int offset;
        private final int count;
        private final Class<? extends VKApiModel> modelClass;

        MediaCommentsRequest(String type, int ownerId, int itemId, String accessKey, int offset, int count,
                             Class<? extends VKApiModel> modelClass) {
            super(type.equals("photo") ? "photos.getById" : type.equals("market") ? "market.getById" : "video.get",
                    params(type.equals("market") ? "item_ids" : type + "s",
                    ownerId + "_" + itemId + (accessKey != null ? "_" + accessKey : ""), "extended", 1), null);
            this.type = type;
            this.ownerId = ownerId;
            this.itemId = itemId;
            this.offset = offset;
            this.count = count;
            this.modelClass = modelClass;
        }

        @Override
        public Object call() throws ExceptionWithErrorCode {
            Object found = super.call();
            JSONArray items = found instanceof JSONArray ? (JSONArray) found : ((JSONObject) found).optJSONArray("items");
            String method = type.equals("photo") ? "photos.getComments" : type.equals("market") ? "market.getComments" : "video.getComments";
            try {
                JSONObject answer = new JSONObject();
                if (items != null && items.length() > 0) {
                    answer.put("item", items.getJSONObject(0));
                    answer.put(ownerId > 0 ? "owner_user" : "owner_group", ((JSONArray) raw(ownerId > 0 ? "users.get" : "groups.getById",
                            params(ownerId > 0 ? "user_ids" : "group_ids", Math.abs(ownerId), "fields", "photo_50,photo_100,market,can_message"))).get(0));
                    answer.put("comments", raw(method, params("owner_id", ownerId, type.equals("market") ? "item_id" : type + "_id", itemId, "offset", offset,
                            "count", count, "extended", 1, "need_likes", 1, "fields", LIST_FIELDS)));
                    answer.put("liked_users", raw("likes.getList", params("type", type, "owner_id", ownerId, "item_id", itemId,
                            "extended", 1, "count", 10, "fields", "photo_50")));
                }
                return model(modelClass, answer);
            } catch (JSONException e) {
                throw badAnswer(e, method);
            }
        }
    }
}
