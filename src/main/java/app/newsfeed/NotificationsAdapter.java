/*
 * Shows cached notifications, each carrying the notification and a map of the users and groups it
 * names. setItems replaces the list and also stores the last-viewed time; addItems extends it.
 * Binding builds the headline from the first actor's name, a plural count of the other actors and
 * the action text that actionOf derives from the type. It then adds snippetOf's text and a
 * relative date, and tints new rows. Row taps hand the notification and its author map to the
 * callback, and avatar taps hand over the first actor's id.
 */
package app.newsfeed;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.api.model.VKApiNotification;
import com.welvevik.reader.R;
import com.welvevik.vkfree.storage.manager.AudioStorage;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import image.ImageLoader;

/**
 * The notification feed: per row the photo of who acted, what they did ("Anna liked your
 * photo", "and 2 others" when several did), a line of the text concerned and the time. With
 * highlighting on, notifications newer than the last time the feed was viewed are tinted with the
 * highlight colour.
 */
public class NotificationsAdapter extends BaseAdapter2<NotificationsAdapter.NotificationHolder> {

    /** What the rows report. */
    public interface NotificationCallback {
        /** A notification was tapped; authors holds the users and groups it names. */
        void onNotificationClick(VKApiNotification notification, HashMap<Integer, AuthorHolder> authorHolderMap);

        /** The photo of who acted was tapped: a user id, or a group's negated id. */
        void onProfileClick(int id);
    }

    private final FragmentActivity activity;
    private final NotificationCallback callback;
    private final boolean highlightUnread;
    private final int highlightColor;
    private final List<AudioStorage.CachedNotification> items = new ArrayList<>();
    /**
     * Unix seconds, as given to setItems; addItems keeps it, so appended rows are judged against
     * the same time.
     */
    private long lastViewed;

    public NotificationsAdapter(FragmentActivity activity, NotificationCallback callback, boolean highlightUnread,
                                int highlightColor) {
        this.activity = activity;
        this.callback = callback;
        this.highlightUnread = highlightUnread;
        this.highlightColor = highlightColor;
    }

    /**
     * Replaces the notifications; lastViewed (unix seconds) is when the user last saw the feed,
     * later ones count as new.
     */
    public void setItems(ArrayList<AudioStorage.CachedNotification> data, long lastViewed) {
        this.lastViewed = lastViewed;
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<AudioStorage.CachedNotification> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        int start = items.size();
        items.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public NotificationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new NotificationHolder(LayoutInflater.from(activity).inflate(R.layout.list_item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationHolder holder, int position) {
        holder.bind(items.get(position));
    }

    /** What the notification's kind says was done, e.g. "liked your photo". */
    String actionOf(VKApiNotification notification) {
        // A null type is treated as empty and falls through to the generic label.
        String type = notification.type != null ? notification.type : "";
        if (type.equals("follow")) {
            return activity.getString(R.string.label_notification_follow);
        }
        if (type.equals("friend_accepted")) {
            return activity.getString(R.string.label_notification_friend_accepted);
        }
        if (type.equals("wall")) {
            return activity.getString(R.string.label_notification_wall);
        }
        if (type.equals("wall_publish")) {
            return activity.getString(R.string.label_notification_wall_publish);
        }
        if (type.startsWith("mention")) {
            return activity.getString(R.string.label_notification_mention);
        }
        // The object is worked out once for the prefix cases below; reply_ types use a label
        // without it.
        String object = objectOf(type);
        if (type.startsWith("like_")) {
            return activity.getString(R.string.label_notification_like, object);
        }
        if (type.startsWith("copy_")) {
            return activity.getString(R.string.label_notification_copy, object);
        }
        if (type.startsWith("reply_")) {
            return activity.getString(R.string.label_notification_reply);
        }
        if (type.startsWith("comment_")) {
            return activity.getString(R.string.label_notification_comment, object);
        }
        return activity.getString(R.string.label_notification_other);
    }

    /** The thing a notification is about, from the end of its kind ("like_comment_photo" is a comment). */
    private String objectOf(String type) {
        // A "comment" that is not the type's own prefix is the thing acted on:
        // "like_comment_photo" names a comment. "comment_photo" skips this branch and ends up as a
        // photo.
        if (type.contains("comment") && !type.startsWith("comment_")) {
            return activity.getString(R.string.label_object_comment);
        }
        if (type.endsWith("photo")) {
            return activity.getString(R.string.label_object_photo);
        }
        if (type.endsWith("video")) {
            return activity.getString(R.string.label_object_video);
        }
        if (type.endsWith("topic")) {
            return activity.getString(R.string.label_object_topic);
        }
        // Any other ending, e.g. "like_post", is named as a post.
        return activity.getString(R.string.label_object_post);
    }

    /** The text concerned: the feedback comment, else the post's text. */
    static String snippetOf(VKApiNotification notification) {
        // The first non-empty text wins, checked in the order f_comment, f_post, p_comment, p_post
        // and finally p_topic's title. If none has text the result is an empty string, which bind
        // uses to hide the snippet.
        if (notification.f_comment != null && !TextUtils.isEmpty(notification.f_comment.text)) {
            return notification.f_comment.text;
        }
        if (notification.f_post != null && !TextUtils.isEmpty(notification.f_post.text)) {
            return notification.f_post.text;
        }
        if (notification.p_comment != null && !TextUtils.isEmpty(notification.p_comment.text)) {
            return notification.p_comment.text;
        }
        if (notification.p_post != null && !TextUtils.isEmpty(notification.p_post.text)) {
            return notification.p_post.text;
        }
        if (notification.p_topic != null && !TextUtils.isEmpty(notification.p_topic.title)) {
            return notification.p_topic.title;
        }
        return "";
    }

    class NotificationHolder extends RecyclerView.ViewHolder {
        private final ImageView avatar;
        private final TextView text;
        private final TextView snippet;
        private final TextView date;
        private AudioStorage.CachedNotification item;

        NotificationHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.notification_avatar);
            text = view.findViewById(R.id.notification_text);
            snippet = view.findViewById(R.id.notification_snippet);
            date = view.findViewById(R.id.notification_date);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null && callback != null) {
                        // authorsOf never hands the callback a null map; a notification without
                        // authors gets an empty one.
                        callback.onNotificationClick(item.notification, authorsOf(item));
                    }
                }
            });
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null && callback != null && item.notification.f_users.length > 0) {
                        // The first entry of f_users is the actor whose photo the avatar shows, so
                        // that id is what the callback receives.
                        callback.onProfileClick(item.notification.f_users[0]);
                    }
                }
            });
        }

        void bind(AudioStorage.CachedNotification item) {
            this.item = item;
            VKApiNotification notification = item.notification;
            HashMap<Integer, AuthorHolder> authors = authorsOf(item);

            // The actor is looked up by the first id in f_users. With no ids, or no author for
            // that id, the name is left out and no photo URL is passed.
            AuthorHolder actor = notification.f_users.length > 0 ? authors.get(notification.f_users[0]) : null;
            StringBuilder line = new StringBuilder();
            if (actor != null) {
                line.append(actor.getName()).append(' ');
            }
            // Counts the actors beyond the first: three ids give the name plus the plural for 2,
            // while one or zero ids add nothing.
            int others = notification.f_users.length - 1;
            if (others > 0) {
                line.append(activity.getResources().getQuantityString(R.plurals.notification_others, others, others)).append(' ');
            }
            line.append(actionOf(notification));
            text.setText(line.toString());

            String snippetText = snippetOf(notification);
            snippet.setText(snippetText);
            snippet.setVisibility(snippetText.isEmpty() ? View.GONE : View.VISIBLE);

            // date is in unix seconds, so it is scaled to milliseconds for DateUtils and shown
            // relative to now, to the minute; a date of 0 or below shows nothing.
            date.setText(notification.date > 0
                    ? DateUtils.getRelativeTimeSpanString(notification.date * 1000L, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS) : "");

            // With no actor, a null URL is passed along with the default image; the call runs on
            // every bind because holders are reused.
            ImageLoader.getInstance(activity).displayImage(actor != null ? actor.getPhotoUrl() : null, avatar,
                    R.drawable.bg_default_image);

            // A notification counts as new only when it is strictly later than lastViewed, both in
            // unix seconds; one at exactly that second is not highlighted.
            boolean isNew = highlightUnread && notification.date > lastViewed;
            // Keeps the highlight colour's RGB and forces its alpha to 0x22 for a light tint, e.g.
            // 0xFF2196F3 becomes 0x222196F3. Older rows get 0, which is fully transparent and
            // clears any tint a reused holder still has.
            itemView.setBackgroundColor(isNew ? (highlightColor & 0x00FFFFFF) | 0x22000000 : 0);
        }
    }

    private static HashMap<Integer, AuthorHolder> authorsOf(AudioStorage.CachedNotification item) {
        // A fresh empty map stands in for missing authors, so lookups return null rather than
        // failing on a null map.
        return item.authors != null ? item.authors : new HashMap<Integer, AuthorHolder>();
    }
}
