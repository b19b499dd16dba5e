package api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.model.VKApiAttachments;
import com.vk.sdk.api.model.VKApiModel;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKTagArray;
import com.vk.sdk.api.model.VKApiPhoto;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.commands.ApiCommand;
import com.welvevik.vkfree.commands.CommandService;
import com.welvevik.vkfree.inapp.auth.AuthData;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import net.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The API session and its requests. The instance holds the signed-in user (kept across runs) and
 * the data loaded for it in this run; the static methods start one API method each on the command
 * service and return its request tag.
 */
public class ApiRequests {
    /** The profile fields the app shows of a user. */
    private static final String USER_FIELDS = "photo_50,photo_100,photo_200,online,status,screen_name";

    private static ApiRequests instance;

    /** The app this session belongs to. */
    private final Context app = TheApp.getContext();
    private VKApiUserFull currentUser;
    /** What loadData loaded in this run, by kind. */
    private final Map<String, VKApiModel> cachedData = new LinkedHashMap<>();

    public static synchronized ApiRequests getInstance() {
        if (instance == null || instance.app != TheApp.getContext()) {
            instance = new ApiRequests();
        }
        return instance;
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

    synchronized void setCurrentUser(VKApiUserFull user) {
        currentUser = user;
        prefs().edit().putString("current_user", user.fields.toString())
                .putString("user_id", String.valueOf(user.id)).commit();
    }

    public void setCurrentUserId(String userId) {
        prefs().edit().putString("user_id", userId).commit();
    }

    private String getUserId() {
        return prefs().getString("user_id", null);
    }

    public boolean isCurrentUser(int ownerId) {
        return TextUtils.equals(getUserId(), String.valueOf(ownerId));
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

    private static Map<String, Object> params(Object... keysAndValues) {
        HashMap<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    private static String run(ApiRequest<?> request, ResultReceiver receiver) {
        return CommandService.execute(request, receiver);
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

    public static String requestDirectLogin(String username, String password, String captchaSid, String captchaKey,
                                            ResultReceiver receiver) {
        return CommandService.execute(new DirectLoginCommand(username, password, captchaSid, captchaKey), receiver);
    }

    public static String loadUser(String userId, boolean current, ResultReceiver receiver) {
        return run(new UserRequest(userId, current), receiver);
    }

    public static String getPhotos(int offset, int count, ResultReceiver receiver) {
        return run(new ApiRequest<VKPhotoArray>("photos.getAll", params("offset", offset, "count", count), VKPhotoArray.class), receiver);
    }

    public static String getAlbumPhotos(ResultReceiver receiver, int albumId, int ownerId, int offset, int count) {
        return run(new ApiRequest<VKPhotoArray>("photos.get", params("owner_id", ownerId, "album_id", albumId,
                "offset", offset, "count", count, "extended", 1), VKPhotoArray.class), receiver);
    }

    /** The photos sent in a conversation, from startFrom on. */
    public static String getPeerPhotos(int peerId, int count, String startFrom, ResultReceiver receiver) {
        return run(new ApiRequest<VKApiAttachments>("messages.getHistoryAttachments", params("peer_id", peerId,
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

    /** Likes the item; the result is its new like count. */
    public static String addLike(String type, int ownerId, int itemId, String accessKey, ResultReceiver receiver) {
        return run(new LikesRequest("likes.add", params("type", type, "owner_id", ownerId, "item_id", itemId,
                "access_key", accessKey)), receiver);
    }

    public static String deleteLike(String type, int ownerId, int itemId, ResultReceiver receiver) {
        return run(new LikesRequest("likes.delete", params("type", type, "owner_id", ownerId, "item_id", itemId)), receiver);
    }
}
