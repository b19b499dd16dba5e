/*
 * Shows the user's notifications in a paged list. getItems2 reads cached notifications from
 * AudioStorage's cursor. Network pages are requested through getNotifications, and convertData
 * records hasMore and lastViewed, resets the drawer's notification count and parses each response
 * into CachedNotification lists for the adapter. hasMore and lastViewed are kept in the saved
 * instance state. For reply notifications, the click handler first fetches the parent comment and
 * keeps the post intent in pendingIntent; showResult attaches that comment and starts the intent.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import api.ApiRequests;
import api.IntentFactory;
import app.newsfeed.BaseAdapter2;
import app.newsfeed.NotificationsAdapter;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.storage.manager.AudioStorage;
import com.welvevik.vkfree.ui.BaseDrawerActivity;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiCommentsExtended;
import com.vk.sdk.api.model.VKApiNotification;
import com.vk.sdk.api.model.VKApiNotificationsResult;
import net.ApiRequest;
import net.NotificationsParser;
import util.IoUtils;
import util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationsFragment extends RecyclerListFragment<VKApiNotificationsResult> {

    /**
     * Tag of the parent-comment request; showResult sends results with this tag to the pending
     * post intent.
     */
    private String parentCommentRequestTag;
    /**
     * Post intent waiting for its parent comment; it is started and cleared once the comment
     * arrives.
     */
    private Intent pendingIntent;

    /**
     * Stays false until a response carries a usable next_from value; while it is false,
     * getMoreRequestTag requests nothing.
     */
    private boolean hasMore = false;
    /**
     * last_viewed from the latest response; onDataLoaded passes it to the adapter together with
     * the items.
     */
    private long lastViewed;

    public static NotificationsFragment newInstance() {
        NotificationsFragment frag = new NotificationsFragment();

        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void onMoreDataLoaded(Object data) {
        ((NotificationsAdapter) adapter).addItems((ArrayList<AudioStorage.CachedNotification>) data);
    }

    @Override
    protected BaseAdapter2 createAdapter() {
        return new NotificationsAdapter(getActivity(), notificationCallback, true,
                TheApp.isLightTheme() ? getSecondaryColor() : getStatusColor());
    }

    @Override
    protected String getEmptyMessage() {
        return TheApp.getInstance().getString(R.string.label_no_feedback);
    }

    @Override
    protected void reload() {
        super.reload();

    }

    @Override
    public void onPlaybackStarted() {
    }

    @Override
    protected boolean isToolbarShownOnCreate() {
        return true;
    }

    @Override
    protected void onDataLoaded(Object data) {
        ((NotificationsAdapter) adapter).setItems((ArrayList<AudioStorage.CachedNotification>) data, lastViewed);
    }

    @Override
    public String getMainRequestTag(boolean force) {
        // The force flag is ignored; the first page always uses argument 0.
        return ApiRequests.getNotifications(0, commandReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("more", hasMore);
        outState.putLong("ts", lastViewed);
    }

    @Override
    public String getMoreRequestTag() {
        // A null tag means no further page is requested.
        if (!hasMore) {
            return null;
        }

        return ApiRequests.getNotifications(1, commandReceiver);
    }

    @Override
    protected ArrayList<AudioStorage.CachedNotification> getItems2() {
        final ArrayList<AudioStorage.CachedNotification> result = new ArrayList<AudioStorage.CachedNotification>();
        Cursor cursor = null;
        try {
            cursor = AudioStorage.getCursor(0);
            // Each cursor row becomes one CachedNotification, and a null or empty cursor gives an
            // empty list. The finally block closes the cursor even if building a row throws.
            if (cursor != null && cursor.moveToFirst()) {
                Logger.logValue(128, "LoadCursorAsyncTask from database, count", cursor.getCount());
                do {
                    AudioStorage.CachedNotification item = new AudioStorage.CachedNotification(cursor);
                    result.add(item);
                } while (cursor.moveToNext());
            }
        } finally {
            IoUtils.close(cursor);
        }

        return result;
    }

    @Override
    protected ArrayList<AudioStorage.CachedNotification> convertData(VKApiNotificationsResult result) {
        if (result == null) {
            return null;
        }

        // next_from "abc" gives true; null, "" or "0" gives false.
        hasMore = !TextUtils.isEmpty(result.next_from) && !TextUtils.equals(result.next_from, "0");
        lastViewed = result.last_viewed;

        // reset notifications count
        Activity activity = getActivity();
        // The unread count is reset only when the host is a BaseDrawerActivity; the instanceof
        // check also rules out null.
        if (activity != null && activity instanceof BaseDrawerActivity) {
            ((BaseDrawerActivity) activity).setNotificationsCount(0);
        }

        return NotificationsParser.parse(result);
    }

    @Override
    public void onRequestFailed(String tag, ExceptionWithErrorCode errorCode, ApiRequest<?> apiRequest) {
        hideProgressDialog();

        super.onRequestFailed(tag, errorCode, apiRequest);
    }

    @Override
    public void showResult(String tag, Object data) {
        if (TextUtils.equals(tag, parentCommentRequestTag)) {
            hideProgressDialog();

            VKApiCommentsExtended result = (VKApiCommentsExtended) data;
            // Only the first returned comment is attached. If the result is null or empty, no
            // activity starts and pendingIntent stays set.
            if (result != null && result.items.size() > 0) {
                if (pendingIntent != null) {
                    pendingIntent.putExtra("arg.EXTRA_PARENT_COMMENT", result.items.get(0));

                    startActivity(pendingIntent);
                    pendingIntent = null;
                }
            }
        } else {
            super.showResult(tag, data);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the paging flag and last-viewed time saved in onSaveInstanceState, so a
        // recreated fragment keeps its paging state.
        if (savedInstanceState != null) {
            hasMore = savedInstanceState.getBoolean("more");
            lastViewed = savedInstanceState.getLong("ts");
        }
    }

    private NotificationsAdapter.NotificationCallback notificationCallback = new NotificationsAdapter.NotificationCallback() {
        @Override
        public void onProfileClick(int id) {
            startActivity(IntentFactory.profileIntent(id));
        }

        @Override
        public void onNotificationClick(VKApiNotification notification, HashMap<Integer, AuthorHolder> authorHolderMap) {
            if (TextUtils.equals(notification.type, "friend_accepted") ||
                    TextUtils.equals(notification.type, "follow")) {
                // Friend-accepted and follow notifications open the first user in f_users.
                startActivity(IntentFactory.profileIntent(notification.f_users[0]));
            } else if (((notification.f_comment != null && notification.f_comment.mParentsStack != null
                    && notification.f_comment.mParentsStack.length > 0) ||
                    (notification.p_comment != null && notification.p_comment.reply_to_comment > 0)) &&
                    notification.p_post != null) {
                Intent commentIntent = IntentFactory.postIntent(notification.p_post, authorHolderMap, true,
                        false);

                // pendingIntent is set before the request is made, so showResult can finish the
                // navigation when the parent comment arrives.
                showLoading();
                pendingIntent = commentIntent;
                // An f_comment with parents takes precedence. Its first parent-stack entry is fetched under the
                // comment's owner; otherwise p_comment is fetched under the post's source id.
                if (notification.f_comment != null && notification.f_comment.mParentsStack != null
                        && notification.f_comment.mParentsStack.length > 0) {
                    parentCommentRequestTag = ApiRequests.getComments(String.valueOf(notification.f_comment.owner_id),
                            notification.f_comment.mParentsStack[0], false, commandReceiver);
                } else {
                    parentCommentRequestTag = ApiRequests.getComments(String.valueOf(notification.p_post.getSourceId()),
                            notification.p_comment.id, true, commandReceiver);
                }
            } else if (notification.f_post != null) {
                startActivity(IntentFactory.wallPostIntent(notification.f_post.getStringToId(), true));
            } else if (notification.p_post != null) {
                startActivity(IntentFactory.postIntentById(notification.p_post.getStringId()));
            } else if (notification.p_video != null) {
                startActivity(IntentFactory.videoIntent(notification.p_video));
            } else if (notification.p_photo != null) {
                startActivity(IntentFactory.photoIntent(notification.p_photo));
            } else if (notification.p_topic != null) {
                // The topic's owner id is negated before being passed, so an owner id of -42
                // becomes 42.
                startActivity(
                        IntentFactory.topicIntent(notification.p_topic.id, -notification.p_topic.owner_id, notification.p_topic.created_by,
                                notification.p_topic.title, notification.p_topic.is_closed, notification.p_topic.is_fixed));
            }
        }
    };
}
