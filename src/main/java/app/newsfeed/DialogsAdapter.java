/*
 * Keeps the conversation rows in the list inherited from BaseListAdapter and redraws the whole
 * list after every change. setItems, appendItems, onMessageReceived and onStarredChanged each copy
 * the starred ids from AppSettings onto the conversations through applyStarred before sorting with
 * ORDER. That order matters, because ORDER reads the starred flag. The hidden flag is read from
 * AppSettings in the constructor and again in onSettingsChanged; while it is set, getItemCount
 * reports 0 but the items are kept. DialogHolder binds one conversation, takes names and photos
 * from the item's authors map, and reports row taps, long presses, avatar taps and the new-chat
 * strip to the listener.
 */
package app.newsfeed;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.api.model.VKApiMessage;
import com.vk.sdk.api.model.conversation.VKApiConversation;
import com.vk.sdk.api.model.conversation.VKApiConversationPeer;
import com.welvevik.reader.R;
import com.welvevik.vkfree.storage.manager.ConversationStorage;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import adapter.BaseListAdapter;
import image.ImageLoader;
import settings.AppSettings;

/**
 * The conversation list: per row the photo and name of the other side (or the chat's own), the
 * last message with its time, the unread count and a star for starred conversations. Starred
 * conversations come first, the rest by their last message, newest first. In plain list mode
 * (showDivider) rows are divided by a line and the first row is headed by a "new chat" strip, so the
 * row count stays the number of conversations loaded (the next page's offset). While invisible
 * mode is on and the settings hide dialogs then, the list shows nothing.
 */
public class DialogsAdapter extends BaseListAdapter<ConversationStorage.ConversationItem, RecyclerView.ViewHolder> {

    /** Chat peer ids start above this value. */
    private static final int CHAT_PEER_BASE = 2000000000;

    /** What the rows report. */
    public interface DialogsAdapterListener {
        void onDialogClick(VKApiConversation conversation, HashMap<Integer, AuthorHolder> authors);

        void onDialogLongClick(VKApiConversation conversation);

        void onNewChatClick();

        /** The photo of a one-to-one conversation was tapped; id is the other side's id. */
        void onProfileClick(String id);
    }

    /**
     * Starred conversations sort before unstarred ones whatever their dates. Within each group,
     * the newer last message comes first: an unstarred pair dated 500 and 300 orders as 500, then
     * 300, while a starred one dated 100 still precedes both. Long.compare avoids the overflow a
     * subtraction could produce.
     */
    private static final Comparator<ConversationStorage.ConversationItem> ORDER =
            new Comparator<ConversationStorage.ConversationItem>() {
                @Override
                public int compare(ConversationStorage.ConversationItem a, ConversationStorage.ConversationItem b) {
                    boolean sa = a.conversation.getStarred();
                    boolean sb = b.conversation.getStarred();
                    if (sa != sb) {
                        return sa ? -1 : 1;
                    }
                    return Long.compare(b.conversation.getDate(), a.conversation.getDate());
                }
            };

    private final FragmentActivity activity;
    private final DialogsAdapterListener listener;
    private final ImageLoader imageLoader;
    private final RecyclerView.RecycledViewPool viewPool;
    private final boolean showDivider;
    private boolean hidden;

    public DialogsAdapter(FragmentActivity activity, DialogsAdapterListener listener, ImageLoader imageLoader,
                          RecyclerView.RecycledViewPool viewPool, boolean showDivider) {
        this.activity = activity;
        this.listener = listener;
        // A null loader falls back to the shared ImageLoader instance for this activity.
        this.imageLoader = imageLoader != null ? imageLoader : ImageLoader.getInstance(activity);
        this.viewPool = viewPool;
        this.showDivider = showDivider;
        // The flag is read only here and in onSettingsChanged, so a settings change is not seen
        // until onSettingsChanged is called.
        this.hidden = isHiddenBySettings();
    }

    private static boolean isHiddenBySettings() {
        return AppSettings.isInvisibleMode() && AppSettings.hideDialogsInInvisibleMode();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // rows are shared with the screen's other lists of conversations
        if (viewPool != null) {
            // A null pool leaves the RecyclerView with its own pool.
            recyclerView.setRecycledViewPool(viewPool);
        }
    }

    // ---- the list

    @Override
    public void setItems(List<ConversationStorage.ConversationItem> data) {
        // A null list empties the adapter; the new rows are starred and sorted before anything is
        // drawn.
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        applyStarred();
        Collections.sort(items, ORDER);
        notifyDataSetChanged();
    }

    @Override
    public void appendItems(List<ConversationStorage.ConversationItem> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        // Entries are appended without a check for duplicates. The whole list is then re-sorted,
        // so new rows may land anywhere, and a full redraw is needed instead of a range insert.
        items.addAll(data);
        applyStarred();
        Collections.sort(items, ORDER);
        notifyDataSetChanged();
    }

    /** The conversation with this id was deleted: its row goes. */
    public void onDialogDeleted(Integer dialogId) {
        // Only the first conversation with a matching id is removed; a null id changes nothing.
        if (dialogId == null) {
            return;
        }
        for (Iterator<ConversationStorage.ConversationItem> i = items.iterator(); i.hasNext(); ) {
            if (i.next().conversation.getDialogId() == dialogId) {
                i.remove();
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * A message arrived in the conversation with this id: it becomes the conversation's last
     * message, an incoming one counts as unread, and the conversation moves to its place by date.
     * A conversation not in the list yet is added. user is the sender, kept for the row's name and
     * photo; it may be null.
     */
    public void onMessageReceived(int dialogId, VKApiMessage lastMessage, AuthorHolder user) {
        if (lastMessage == null) {
            return;
        }
        // When the id has no row yet, a new conversation is created. Only its peer is set, so a
        // one-to-one row takes its name and photo from the authors map filled below.
        ConversationStorage.ConversationItem item = find(dialogId);
        if (item == null) {
            VKApiConversation conversation = new VKApiConversation();
            conversation.setPeer(peerOf(dialogId));
            item = new ConversationStorage.ConversationItem(conversation, new HashMap<Integer, AuthorHolder>());
            items.add(item);
        }
        VKApiConversation conversation = item.conversation;
        conversation.setLast_message(lastMessage);
        // Only incoming messages raise the unread count; sending a message leaves it unchanged.
        if (!lastMessage.out) {
            conversation.setUnread_count(conversation.getUnread_count() + 1);
        }
        // The sender is stored under its own id and replaces any earlier entry. An item whose
        // authors map is null does not keep the sender.
        if (user != null && item.authors != null) {
            item.authors.put(user.id, user);
        }
        applyStarred();
        Collections.sort(items, ORDER);
        notifyDataSetChanged();
    }

    private static VKApiConversationPeer peerOf(int dialogId) {
        // Ids above the base are chats, with the local chat id being the difference: 2000000005
        // gives chat 5. Negative ids are communities: -123 gives group 123. Everything else,
        // including the base value itself, is treated as a user whose id is the dialog id.
        if (dialogId > CHAT_PEER_BASE) {
            return new VKApiConversationPeer(dialogId, VKApiConversationPeer.TYPE_CHAT, dialogId - CHAT_PEER_BASE);
        }
        if (dialogId < 0) {
            return new VKApiConversationPeer(dialogId, VKApiConversationPeer.TYPE_GROUP, -dialogId);
        }
        return new VKApiConversationPeer(dialogId, VKApiConversationPeer.TYPE_USER, dialogId);
    }

    /** The invisible-mode settings changed: the list shows or hides its rows accordingly. */
    public void onSettingsChanged() {
        // The row count can jump between 0 and the full list here, so only a full redraw fits.
        hidden = isHiddenBySettings();
        notifyDataSetChanged();
    }

    /** The set of starred conversations changed: stars and order follow it. */
    public void onStarredChanged() {
        applyStarred();
        Collections.sort(items, ORDER);
        notifyDataSetChanged();
    }

    private void applyStarred() {
        // Starred ids are stored as strings, so each dialog id is compared in its decimal form. A
        // null set marks every conversation as not starred.
        Set<String> starred = AppSettings.getStarredDialogIds();
        for (ConversationStorage.ConversationItem item : items) {
            item.conversation.setStarred(starred != null
                    && starred.contains(String.valueOf(item.conversation.getDialogId())));
        }
    }

    private ConversationStorage.ConversationItem find(int dialogId) {
        for (ConversationStorage.ConversationItem item : items) {
            if (item.conversation.getDialogId() == dialogId) {
                return item;
            }
        }
        return null;
    }

    // ---- RecyclerView.Adapter

    @Override
    public int getItemCount() {
        // Hiding only reports no rows; the items stay loaded and reappear once the flag clears.
        if (hidden) {
            return 0;
        }
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        return new DialogHolder(inflater.inflate(R.layout.list_item_dialog, parent, false));
    }

    /**
     * The new-chat strip shows only above the first row in divider mode. It is set on every bind
     * because holders are recycled, and may come from the shared pool.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((DialogHolder) holder).newChat.setVisibility(showDivider && position == 0 ? View.VISIBLE : View.GONE);
        ((DialogHolder) holder).bind(items.get(position));
    }

    /** "14:05" for today, "3 Mar" for earlier days; empty without a date. */
    String formatDate(long unixSeconds) {
        // A date of zero or less means there is no message date, and the row shows an empty
        // string.
        if (unixSeconds <= 0) {
            return "";
        }
        long millis = unixSeconds * 1000L;
        // Today's messages show the time in the device's 12- or 24-hour format; older ones show
        // the day with an abbreviated month.
        if (DateUtils.isToday(millis)) {
            return DateFormat.getTimeFormat(activity).format(new Date(millis));
        }
        return DateUtils.formatDateTime(activity, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    class DialogHolder extends RecyclerView.ViewHolder {
        private final ImageView avatar;
        private final TextView title;
        private final TextView date;
        private final TextView message;
        private final TextView unread;
        private final ImageView star;
        private final View divider;
        private final View newChat;
        /**
         * Null until bind, so the click handlers ignore taps on a holder that has not been bound
         * yet.
         */
        private ConversationStorage.ConversationItem item;

        DialogHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.dialog_avatar);
            title = view.findViewById(R.id.dialog_title);
            date = view.findViewById(R.id.dialog_date);
            message = view.findViewById(R.id.dialog_message);
            unread = view.findViewById(R.id.dialog_unread);
            star = view.findViewById(R.id.dialog_star);
            divider = view.findViewById(R.id.dialog_divider);
            // showDivider is final, so the divider's visibility is fixed once when the holder is
            // created.
            divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
            newChat = view.findViewById(R.id.dialogs_new_chat_row);
            newChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNewChatClick();
                    }
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null && listener != null) {
                        // authorsOf guarantees a non-null map for the listener.
                        listener.onDialogClick(item.conversation, authorsOf(item));
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (item == null || listener == null) {
                        return false;
                    }
                    listener.onDialogLongClick(item.conversation);
                    return true;
                }
            });
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item == null || listener == null) {
                        return;
                    }
                    // A chat's avatar acts like a tap on the row. For any other conversation, the
                    // dialog id is reported as a string to onProfileClick.
                    if (item.conversation.isChat()) {
                        listener.onDialogClick(item.conversation, authorsOf(item));
                    } else {
                        listener.onProfileClick(String.valueOf(item.conversation.getDialogId()));
                    }
                }
            });
        }

        void bind(ConversationStorage.ConversationItem item) {
            this.item = item;
            VKApiConversation conversation = item.conversation;
            HashMap<Integer, AuthorHolder> authors = authorsOf(item);

            String name;
            String photo;
            // Chats show their own title and photo. Other conversations look up the author whose
            // id equals the dialog id; without one, the row shows the bare id and no photo.
            if (conversation.isChat()) {
                name = conversation.getTitle();
                photo = conversation.getPhoto();
            } else {
                AuthorHolder author = authors.get(conversation.getDialogId());
                name = author != null ? author.getName() : String.valueOf(conversation.getDialogId());
                photo = author != null ? author.getPhotoUrl() : null;
            }
            title.setText(name);
            imageLoader.displayImage(photo, avatar, R.drawable.bg_default_image);

            VKApiMessage last = conversation.getLast_message();
            if (last != null) {
                // Empty text is replaced by the attachment label before any prefix is added.
                // Outgoing messages are marked as the user's own; incoming chat messages are
                // prefixed with the sender's name only when from_id is found in the authors map.
                String text = TextUtils.isEmpty(last.text) ? activity.getString(R.string.label_message_attachment) : last.text;
                if (last.out) {
                    text = activity.getString(R.string.label_message_from_you, text);
                } else if (conversation.isChat()) {
                    AuthorHolder sender = authors.get(last.from_id);
                    if (sender != null) {
                        text = activity.getString(R.string.label_message_from, sender.getName(), text);
                    }
                }
                message.setText(text);
                date.setText(formatDate(last.date));
            } else {
                message.setText("");
                date.setText("");
            }

            int count = conversation.getUnread_count();
            // A count of 0 or less hides the badge. Its text is still set, so the badge is correct
            // whenever it shows.
            unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            unread.setText(String.valueOf(count));
            star.setVisibility(conversation.getStarred() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The empty map returned for a null authors field is a fresh one that is not stored on the
     * item, so anything put into it is lost.
     */
    private static HashMap<Integer, AuthorHolder> authorsOf(ConversationStorage.ConversationItem item) {
        return item.authors != null ? item.authors : new HashMap<Integer, AuthorHolder>();
    }
}
