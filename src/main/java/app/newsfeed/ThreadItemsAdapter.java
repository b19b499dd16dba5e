/*
 * Keeps the conversation's messages in one list sorted oldest first and maps it onto adapter
 * positions, with a header row in front and a footer row after, so message i sits at position i +
 * 1. Server pages, local messages and edits all change the list, then sort() runs, then the view
 * is notified. Unsent messages get negative ids from a falling counter and are left out of
 * getLoadedCount. Binding the header compares that count with totalCount and asks the listener for
 * more. Sender names come from a shared author map, and a set of selected ids drives the bubble
 * highlight.
 */
package app.newsfeed;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKApiMessage;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKApiPoll;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiPreview;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.conversation.VKApiConversation;
import com.welvevik.reader.R;
import com.welvevik.vkfree.commands.AddVoteCommand;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.ui.fragment.MessagesFragment;
import image.ImageLoader;
import util.UserFormatter;

/**
 * The chat's rows, oldest message first: a header that asks for older messages while the server
 * has more, the messages (own ones on the right, with a check once read; a star on important ones;
 * the sender's name in chats; forwarded messages and attachments below the text), and a footer with
 * the peer's status or who is typing. Messages not yet sent have negative ids. A tap reports the
 * message, a long press starts selecting by message id.
 */
public class ThreadItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row types go by position: 0 is the header, the last position is the footer, and anything
     * between is a message.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_MESSAGE = 1;
    private static final int TYPE_FOOTER = 2;
    /**
     * Only this chatType shows the sender's name above incoming messages.
     */
    private static final int CHAT_TYPE_CHAT = 1;

    /** What the rows report; the post and poll members serve attachments shown as posts. */
    public interface ItemsAdapterListener {
        void onPostAttachmentClick(VKApiPost post, VKAttachments.VKDrawableAttachment drawableAttachment);

        boolean canReportPost(VKApiPost post);

        boolean canDeletePost(VKApiPost post);

        boolean canBookmarkPost(VKApiPost post);

        boolean canEditPost(VKApiPost post);

        boolean canPinPost(VKApiPost post);

        void onVote(AddVoteCommand.VoteHolder holder, boolean isNeedCancel, ArrayList<Long> ids);

        void onPollClick(VKApiPoll poll, AuthorHolder ownerNames);

        void onDocumentClick(VKApiDocument doc);

        void onProfileClick(int feedFilter, String ownerId, String ownerName);

        void onMarketClick(VKApiMarket m);

        void onAlbumClick(VKApiPhotoAlbum a);

        /** position is 0: the message is known by its id. */
        void onMessageClick(VKApiMessage m, int position);

        void onAudioMessageClick(int id, VKApiPreview preview);

        void onDocumentsRequest(String docId, String oid);

        void onPostMenuClick(VKApiPost post);

        void onAudioSearch(String riaaOid);

        void onPostClick(VKApiPost post);

        void onPostAuthorClick(int position, VKApiPost item);

        void onPostLikesClick(int position, VKApiPost item);

        void onHeaderClick();

        void onPostCommentsClick(int position, VKApiPost item);

        /** The header showed while older messages exist; position is how many are loaded. */
        void onLoadMore(int position);

        void onPostRepostClick(int position, VKApiPost item);

        void onPostOpen(VKApiPost post, HashMap<Integer, AuthorHolder> authors, boolean importantOnly);

        void onPostBookmarkClick(int position, VKApiPost item);

        void onCommentClick(VKApiPost post, HashMap<Integer, AuthorHolder> hashMap, VKApiComment comment);

        void onPostShareClick(int position, VKApiPost post);

        void onMessageLongClick(VKApiMessage message, int position);

        void onUrlClick(String uri);

        void onOwnerClick(String id, String title, boolean isGroup);

        void onAppLinkClick(String companyId, String id, String title);

        void onAttachmentClick(VKApiMessage msg, VKAttachments.VKDrawableAttachment a);
    }

    private final FragmentActivity activity;
    private final ItemsAdapterListener listener;
    private final int chatType;
    private final int leftBubbleColor;
    private final int rightBubbleColor;
    private final List<VKApiMessage> messages = new ArrayList<>();
    /**
     * Senders by user id, merged from every page and from addAuthors; a later entry for the same
     * id replaces the earlier one.
     */
    private final SparseArray<AuthorHolder> authors = new SparseArray<>();
    /**
     * Ids of the selected messages in the order they were chosen, which getSelectedIds keeps.
     */
    private final Set<Integer> selected = new LinkedHashSet<>();
    /** How many messages the conversation holds on the server. */
    private int totalCount;
    /**
     * The next id for an unsent message: -1, then -2 and so on, kept apart from the positive ids
     * that count as loaded.
     */
    private int nextLocalId = -1;
    private String subtitle;
    private int subtitleIcon;
    private boolean hasBackground;
    private int scrollState;

    public ThreadItemsAdapter(FragmentActivity activity, ItemsAdapterListener listener, int chatType,
                              int leftBubbleColor, int rightBubbleColor) {
        this.activity = activity;
        this.listener = listener;
        this.chatType = chatType;
        this.leftBubbleColor = leftBubbleColor;
        this.rightBubbleColor = rightBubbleColor;
    }

    // ---- the messages

    /**
     * Shows a page of messages (newest first as the server gives them). A refresh replaces what is
     * shown but the messages not sent yet; an older page is added to it.
     */
    public void setMessages(VKList<VKApiMessage> page, SparseArray<AuthorHolder> pageAuthors, boolean isRefresh,
                            VKApiConversation conversation) {
        // The null check sits in the loop condition, so a null author map just skips the merge.
        for (int i = 0; pageAuthors != null && i < pageAuthors.size(); i++) {
            authors.put(pageAuthors.keyAt(i), pageAuthors.valueAt(i));
        }
        if (isRefresh) {
            // Messages with negative ids are still unsent and are carried over the refresh;
            // everything else is dropped and comes back from the page.
            List<VKApiMessage> pending = new ArrayList<>();
            for (VKApiMessage m : messages) {
                if (m.id < 0) {
                    pending.add(m);
                }
            }
            messages.clear();
            messages.addAll(pending);
        }
        // This is the size before the page is merged, so the difference below is the number of new
        // messages only, because the id lookup skips duplicates.
        int shown = messages.size();
        if (page != null) {
            for (VKApiMessage m : page) {
                if (getMessage(m.id) == null) {
                    messages.add(m);
                }
            }
            // totalCount is never lower than the page itself: a page of 20 that reports a count of
            // 0 still gives 20.
            totalCount = Math.max(page.getCount(), page.size());
        }
        sort();
        if (isRefresh) {
            notifyDataSetChanged();
        } else {
            // the older page goes above the rows shown, which keep their place
            notifyItemRangeInserted(1, messages.size() - shown);
            // Rebinds the header so it can show or hide the loading label and request the next
            // page if more remain.
            notifyItemChanged(0);
        }
    }

    /**
     * Two server messages are ordered by ascending id. If either one is unsent, date decides, and
     * on equal dates the higher id comes first: local -1 goes before -2, and server 100 goes
     * before local -1.
     */
    private void sort() {
        Collections.sort(messages, (a, b) -> a.id < 0 || b.id < 0
                ? Long.compare(a.date, b.date) != 0 ? Long.compare(a.date, b.date) : Integer.compare(b.id, a.id)
                : Integer.compare(a.id, b.id));
    }

    /**
     * Adds a message. One without an id (not sent yet) gets a negative one; a message already shown
     * is replaced when replace is set and kept otherwise. Returns the message's id.
     */
    public int addMessage(VKApiMessage message, boolean replace) {
        // Id 0 marks a message that is not sent yet; it takes the next local id, and the returned
        // id is how the caller finds it later.
        if (message.id == 0) {
            message.id = nextLocalId--;
        }
        VKApiMessage shown = getMessage(message.id);
        if (shown != null) {
            if (replace) {
                messages.set(messages.indexOf(shown), message);
            }
        } else {
            messages.add(message);
            // Only a new message raises totalCount; a replacement or a kept duplicate leaves it as
            // is.
            totalCount++;
        }
        sort();
        notifyDataSetChanged();
        return message.id;
    }

    /**
     * Swaps the message with the given id for the new one, e.g. message -1 for message 500. If the
     * new id is already shown, the old row is only removed and the count drops by one, since two
     * rows became one.
     */
    public void replaceMessage(int id, VKApiMessage message) {
        VKApiMessage shown = getMessage(id);
        if (shown != null) {
            messages.remove(shown);
        }
        if (getMessage(message.id) == null) {
            messages.add(message);
        } else if (shown != null) {
            totalCount--;
        }
        sort();
        notifyDataSetChanged();
    }

    public void removeMessage(int id) {
        VKApiMessage shown = getMessage(id);
        if (shown != null) {
            messages.remove(shown);
            // A removed message also leaves the selection, so getSelectedIds no longer returns it.
            selected.remove(id);
            totalCount--;
            notifyDataSetChanged();
        }
    }

    /**
     * A linear search by id that returns null when the id is absent; the methods here use the null
     * as their "not shown" test.
     */
    public VKApiMessage getMessage(int id) {
        for (VKApiMessage m : messages) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    /** The adapter position of the message, or -1. */
    public int getPosition(int id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).id == id) {
                // Plus one for the header row at position 0.
                return i + 1;
            }
        }
        return -1;
    }

    /** How many of the server's messages are shown. */
    public int getLoadedCount() {
        int count = 0;
        for (VKApiMessage m : messages) {
            // Only positive ids count, so unsent messages do not change the header's comparison
            // with totalCount.
            count += m.id > 0 ? 1 : 0;
        }
        return count;
    }

    public void clear() {
        messages.clear();
        selected.clear();
        totalCount = 0;
        notifyDataSetChanged();
    }

    public AuthorHolder getAuthor(int id) {
        return authors.get(id);
    }

    public void addAuthors(ArrayList<AuthorHolder> list) {
        if (list != null) {
            for (AuthorHolder author : list) {
                if (author != null) {
                    authors.put(author.id, author);
                }
            }
        }
    }

    /** Sets or clears the important mark of the messages. */
    public void setImportant(List<Integer> ids, boolean important) {
        for (int id : ids) {
            VKApiMessage m = getMessage(id);
            if (m != null) {
                m.important = important;
            }
        }
        notifyDataSetChanged();
    }

    /** The incoming messages (incoming) or the own ones up to the id were read. */
    public void setReadState(boolean incoming, int upToId) {
        for (VKApiMessage m : messages) {
            // m.out != incoming picks incoming messages when incoming is true and own ones when it
            // is false; unsent messages and ids above upToId are left unchanged.
            if (m.out != incoming && m.id > 0 && m.id <= upToId) {
                m.read_state = true;
            }
        }
        notifyDataSetChanged();
    }

    public void markReadUpTo(int upToId) {
        // Marks incoming messages up to the id as read.
        setReadState(true, upToId);
    }

    // ---- selection

    public void toggleSelection(int id) {
        // remove returns false when the id was not selected, and only then is it added, so each
        // call flips the id's state.
        if (!selected.remove(id)) {
            selected.add(id);
        }
        notifyDataSetChanged();
    }

    public List<Integer> getSelectedIds() {
        // A copy in selection order; changing it does not change the selection.
        return new ArrayList<>(selected);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    // ---- the footer and the look

    /** The peer's status (or who is typing) under the messages, with an icon or 0. */
    public void setSubtitle(String text, int icon) {
        subtitle = text;
        subtitleIcon = icon;
        // The footer is always the last position, messages.size() + 1.
        notifyItemChanged(getItemCount() - 1);
    }

    public void setHasBackground(boolean hasBackground) {
        // bind reads this value, so bubbles change when they are next bound.
        this.hasBackground = hasBackground;
    }

    public void setScrollState(int state) {
        scrollState = state;
    }

    // ---- RecyclerView.Adapter

    @Override
    public int getItemCount() {
        // Messages plus the header and the footer, so an empty chat still has two rows.
        return messages.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : position == getItemCount() - 1 ? TYPE_FOOTER : TYPE_MESSAGE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (viewType == TYPE_MESSAGE) {
            return new MessageHolder(inflater.inflate(R.layout.list_item_message, parent, false));
        }
        // Header and footer share one status layout; the empty braces subclass
        // RecyclerView.ViewHolder, which is abstract.
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.list_item_thread_status, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Message rows are shifted by the header: position 1 binds messages[0].
        if (holder instanceof MessageHolder) {
            ((MessageHolder) holder).bind(messages.get(position - 1));
            return;
        }
        TextView text = holder.itemView.findViewById(R.id.thread_status);
        if (position == 0) {
            // Older messages are requested only when some server messages are loaded and fewer
            // than totalCount, e.g. 40 of 120. The request repeats each time the header is bound
            // again in that state.
            boolean more = getLoadedCount() > 0 && getLoadedCount() < totalCount;
            text.setText(more ? activity.getString(R.string.label_loading) : "");
            if (more && listener != null) {
                listener.onLoadMore(getLoadedCount());
            }
        } else {
            text.setText(subtitle != null ? subtitle : "");
            // Icon 0 sets no drawable, which clears one left by an earlier status.
            text.setCompoundDrawablesWithIntrinsicBounds(subtitleIcon, 0, 0, 0);
        }
    }

    class MessageHolder extends RecyclerView.ViewHolder {
        private final LinearLayout bubble;
        private final TextView author;
        private final TextView text;
        private final TextView forwarded;
        private final ImageView photo;
        private final TextView attachment;
        private final TextView date;
        /**
         * The last bound message. The click listeners are set once in the constructor and read
         * this field at click time, so a recycled row reports its current message.
         */
        private VKApiMessage message;

        MessageHolder(View view) {
            super(view);
            bubble = view.findViewById(R.id.message_bubble);
            author = view.findViewById(R.id.message_author);
            text = view.findViewById(R.id.message_text);
            forwarded = view.findViewById(R.id.message_forwarded);
            photo = view.findViewById(R.id.message_photo);
            attachment = view.findViewById(R.id.message_attachment);
            date = view.findViewById(R.id.message_date);
            view.setOnClickListener(v -> {
                if (message != null && listener != null) {
                    listener.onMessageClick(message, 0);
                }
            });
            view.setOnLongClickListener(v -> {
                if (message == null || listener == null) {
                    return false;
                }
                listener.onMessageLongClick(message, 0);
                return true;
            });
        }

        void bind(VKApiMessage m) {
            message = m;
            ((LinearLayout) itemView).setGravity(m.out ? Gravity.END : Gravity.START);
            int color = m.out ? rightBubbleColor : leftBubbleColor;
            // The selection color wins. Otherwise, with a chat background, the alpha byte is
            // capped at 0xcc, e.g. 0xff2196f3 becomes 0xcc2196f3.
            bubble.setBackgroundColor(selected.contains(m.id) ? 0x663f8ae0 : hasBackground ? color & 0xccffffff : color);
            AuthorHolder sender = authors.get(m.from_id);
            // The name shows only for incoming messages in a CHAT_TYPE_CHAT chat whose sender is
            // known.
            author.setVisibility(chatType == CHAT_TYPE_CHAT && !m.out && sender != null ? View.VISIBLE : View.GONE);
            author.setText(sender != null ? sender.getName() : "");
            text.setVisibility(TextUtils.isEmpty(m.text_unwrap) ? View.GONE : View.VISIBLE);
            text.setText(m.text_unwrap);
            forwarded.setVisibility(m.fwd_messages != null && m.fwd_messages.size() > 0 ? View.VISIBLE : View.GONE);
            // Each forwarded message becomes one line "name: text"; an unknown sender leaves the
            // name empty, and a null text leaves nothing after the colon.
            if (m.fwd_messages != null) {
                StringBuilder quoted = new StringBuilder();
                for (VKApiMessage f : m.fwd_messages) {
                    AuthorHolder from = authors.get(f.from_id);
                    quoted.append(quoted.length() > 0 ? "\n" : "").append(from != null ? from.getName() : "")
                            .append(": ").append(f.text_unwrap != null ? f.text_unwrap : "");
                }
                forwarded.setText(quoted);
            }
            bindAttachments(m);
            // m.date is in seconds, so it is scaled to milliseconds for Date; the format follows
            // the device's 12 or 24 hour setting.
            String time = DateFormat.getTimeFormat(activity).format(new Date(m.date * 1000L));
            // A star marks important messages and a check marks own read ones, e.g. "14:05 ★ ✓".
            date.setText(time + (m.important ? " \u2605" : "") + (m.out && m.read_state ? " \u2713" : ""));
        }

        private void bindAttachments(final VKApiMessage m) {
            // Both views are reset first because the holder is reused; a row without attachments
            // must hide those of the row bound before it.
            photo.setVisibility(View.GONE);
            attachment.setVisibility(View.GONE);
            if (m.geo != null) {
                attachment.setVisibility(View.VISIBLE);
                attachment.setText(activity.getString(R.string.label_location_format, m.geo));
                attachment.setOnClickListener(v -> listener.onUrlClick("geo:" + m.geo));
            }
            if (m.attachments == null) {
                return;
            }
            // Only the first drawable attachment that is not a voice message gets the image view.
            // Every other attachment writes into the single text view, so with several attachments
            // the last one's text and click remain, replacing the location as well.
            for (final VKAttachments.VKApiAttachment a : m.attachments) {
                if (a instanceof VKAttachments.VKDrawableAttachment && voiceOf(a) == null && photo.getVisibility() == View.GONE) {
                    photo.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance(activity).displayImage(
                            ((VKAttachments.VKDrawableAttachment) a).getOriginalDrawable(), photo, R.drawable.bg_default_image);
                    photo.setOnClickListener(v -> listener.onAttachmentClick(m, (VKAttachments.VKDrawableAttachment) a));
                } else {
                    attachment.setVisibility(View.VISIBLE);
                    attachment.setText(describe(a));
                    attachment.setOnClickListener(v -> open(m, a));
                }
            }
        }

        /** A voice message shows its length, and while it plays (or pauses) the position reached. */
        private String describe(VKAttachments.VKApiAttachment a) {
            VKApiPreview voice = voiceOf(a);
            if (voice != null) {
                // Playback state comes from static fields of MessagesFragment; the row counts as
                // current when the playing URL equals this voice message's mp3 URL.
                boolean current = TextUtils.equals(MessagesFragment.playingUrl, voice.audioMessage.mp3Url);
                // formatElapsedTime takes seconds, so playPosition is divided by 1000 while
                // duration is passed as is, giving e.g. " ▶ 00:05 / 00:12" after the label.
                return activity.getString(R.string.label_audio_msg_format) + (current ? (MessagesFragment.audioPlaying
                        ? " \u25B6 " : " \u23F8 ") + DateUtils.formatElapsedTime(MessagesFragment.playPosition / 1000) + " /" : "")
                        + " " + DateUtils.formatElapsedTime(voice.audioMessage.duration);
            }
            // Posts, polls and links fill their format string with the text, question or title;
            // any other type shows getType().
            return a instanceof VKApiPost ? activity.getString(R.string.label_post_format, ((VKApiPost) a).text)
                    : a instanceof VKApiPoll ? activity.getString(R.string.label_poll_format, ((VKApiPoll) a).question)
                    : a instanceof VKApiLink ? activity.getString(R.string.label_link_format, ((VKApiLink) a).getTitle())
                    : a.getType();
        }

        /** A link to a profile or community opens it in the app, any other link as an address. */
        private void open(VKApiMessage m, VKAttachments.VKApiAttachment a) {
            // Voice is checked before the drawable case, in the same order as bindAttachments, so
            // a voice document opens as audio and not as a picture.
            if (voiceOf(a) != null) {
                listener.onAudioMessageClick(m.id, voiceOf(a));
            } else if (a instanceof VKApiPost) {
                // The post gets a HashMap copy of every known author, built from the SparseArray
                // on each click.
                HashMap<Integer, AuthorHolder> postAuthors = new HashMap<>();
                for (int i = 0; i < authors.size(); i++) {
                    postAuthors.put(authors.keyAt(i), authors.valueAt(i));
                }
                listener.onPostOpen((VKApiPost) a, postAuthors, false);
            } else if (a instanceof VKApiPoll) {
                listener.onPollClick((VKApiPoll) a, authors.get(((VKApiPoll) a).owner_id));
            } else if (a instanceof VKApiLink) {
                // A nonzero id from the link opens its owner by the absolute id, with isGroup set
                // when the id is negative: -15 gives "15" and true.
                int owner = UserFormatter.extractId(null, ((VKApiLink) a).url);
                if (owner != 0) {
                    listener.onOwnerClick(String.valueOf(Math.abs(owner)), ((VKApiLink) a).getTitle(), owner < 0);
                } else {
                    listener.onUrlClick(((VKApiLink) a).url);
                }
            } else if (a instanceof VKAttachments.VKDrawableAttachment) {
                listener.onAttachmentClick(m, (VKAttachments.VKDrawableAttachment) a);
            }
        }
    }

    /**
     * Returns the voice field of a document and null for any other attachment type.
     */
    private static VKApiPreview voiceOf(VKAttachments.VKApiAttachment a) {
        return a instanceof VKApiDocument ? ((VKApiDocument) a).voice : null;
    }
}
