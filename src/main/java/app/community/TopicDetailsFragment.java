/*
 * Shows one discussion topic with its comments and an optional poll. It reuses the comment list,
 * reply box and menu handling of PostDetailsFragment, and its overrides supply topic-specific
 * request builders. The topic comes from the "arg.TOPIC" parcelable and is read in
 * onActivityCreated, so every override that dereferences topic assumes that step has run. Each
 * comment load delivers a topic-comments wrapper whose poll and owner group set the poll header
 * and the moderation rights behind hasAvatarMenu. Menu actions start pin, close, open or delete
 * requests and keep each returned key; showResult matches finished keys against them, flips the
 * local flags, refreshes the menu and reply box, and broadcasts the change locally.
 */
package app.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.FragmentActivity;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.commands.AddVoteCommand;
import com.welvevik.vkfree.ui.TopicDetailsActivity;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.welvevik.vkfree.ui.adapter.TopicAuthorHolder;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiCommentsExtended;
import com.vk.sdk.api.model.VKApiPoll;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiTopic;
import com.vk.sdk.api.model.VKApiTopicCommentsExtended;

import api.ApiRequests;
import api.IntentFactory;
import app.newsfeed.CommentsSettings;
import app.newsfeed.PollActionListener;
import app.newsfeed.PostItemState;
import app.newsfeed.ViewHolderHelper;
import app.ui.fragment.PostDetailsFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import graphics.IconLoader;
import net.ApiRequest;
import settings.AppSettings;
import util.ClipboardUtils;
import util.Logger;
import util.UserFormatter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TopicDetailsFragment extends PostDetailsFragment {

    /**
     * Loaded in onActivityCreated and replaced after a successful edit result; showResult also
     * flips is_fixed and is_closed in place on this object.
     */
    private VKApiTopic topic;
    /**
     * Replaced by comments.poll when a load returns a wrapper with non-null comments; while null,
     * onCreateHeaderView returns no header and bindLikedUsers does nothing.
     */
    private VKApiPoll poll;
    /**
     * Built from the owner group of a loaded wrapper and null until then, which makes
     * hasAvatarMenu false and hides the moderation menu items.
     */
    private TopicAuthorHolder authorHolder;

    /**
     * Request keys returned by the builders; showResult compares each finished key against these
     * to pick the action. A key stays until the next request of the same kind overwrites it.
     */
    private String deleteRequestId;

    private String pinRequestId;

    private String unpinRequestId;

    private String closeRequestId;

    private String openRequestId;

    /**
     * Tag object of the poll header view. The listener is held weakly, so clicks are ignored once
     * it has been collected; the vote type and payload are read from tags on the clicked view.
     */
    public static class PollViewHolder implements View.OnClickListener {

        private WeakReference<PollActionListener> listenerRef;
        public LinearLayout pollLayout;
        public VKApiPoll poll;

        public PollViewHolder(View view, PollActionListener listener) {
            listenerRef = new WeakReference<>(listener);
            pollLayout = (LinearLayout) view.findViewById(R.id.poll_layout);
        }

        @Override
        public void onClick(View view) {
            if (listenerRef == null) {
                return;
            }
            // The referent may already be cleared, in which case the click is dropped.
            PollActionListener listener = listenerRef.get();
            if (listener == null) {
                return;
            }
            Object type = view.getTag(R.id.view_type_post);
            Object param = view.getTag(R.id.view_type_post_param);
            // Only vote-button clicks that carry a type tag act; tag 7 passes the VoteHolder
            // stored as the button's param straight through, with no answer list.
            if (view.getId() == R.id.btn_vote && type != null) {
                int i = ((Integer) type);
                if (i == 7) {
                    listener.onVote((AddVoteCommand.VoteHolder) param, false, null);
                } else if (i == 8) {
                    // multiple choice: collect every checked answer
                    ArrayList<Long> answerIds = new ArrayList<>();
                    AddVoteCommand.VoteHolder holder = null;
                    // Scans only direct children of pollLayout, and only LinearLayout rows with a
                    // checked checkbox_answer count. The holder kept is the last checked row's,
                    // e.g. rows 1 and 3 checked give ids [a1, a3] with row 3's holder.
                    for (int j = 0; j < pollLayout.getChildCount(); j++) {
                        View child = pollLayout.getChildAt(j);
                        if (child instanceof LinearLayout) {
                            AppCompatCheckBox box = (AppCompatCheckBox) child.findViewById(R.id.checkbox_answer);
                            if (box != null && box.isChecked()) {
                                holder = (AddVoteCommand.VoteHolder) box.getTag(R.id.view_type_post_param);
                                answerIds.add(Long.valueOf(holder.answerId));
                            }
                        }
                    }
                    // With nothing checked, no vote is sent.
                    if (holder != null) {
                        listener.onVote(holder, false, answerIds);
                    }
                }
            }
        }
    }

    /**
     * Used by the Runnable in updateReplyVisibility, so the topic it reads is the one current when
     * the Runnable runs.
     */
    static VKApiTopic getTopic(TopicDetailsFragment fragment) {
        return fragment.topic;
    }

    /**
     * Stores the topic under "arg.TOPIC", the same key onSaveInstanceState writes, so
     * onActivityCreated can read it from either source.
     */
    public static TopicDetailsFragment newInstance(VKApiTopic topic) {
        TopicDetailsFragment fragment = new TopicDetailsFragment();
        Bundle bundle = new Bundle();
        Logger.debug("TopicDetailsFragment newInstance()");
        bundle.putParcelable("arg.TOPIC", topic);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Local broadcast with the group and topic ids, sent after an edit result or after a
     * successful pin, unpin, open or close.
     */
    private static void broadcastTopicUpdated(VKApiTopic topic) {
        Intent intent = new Intent("com.welvevik.vkfree.TOPIC_UPDATED");
        intent.putExtra("com.welvevik.vkfree.EXTRA_GROUP_ID", topic.owner_id);
        intent.putExtra("com.welvevik.vkfree.EXTRA_TOPIC_ID", topic.getId());
        LocalBroadcastManager.getInstance(TheApp.getInstance()).sendBroadcast(intent);
    }

    /**
     * Posted to replyView's queue; a closed topic hides the reply box (GONE, 8) and an open one
     * shows it (VISIBLE, 0).
     */
    private void updateReplyVisibility() {
        replyView.post(new Runnable() {
            @Override
            public void run() {
                replyView.setVisibility(getTopic(TopicDetailsFragment.this).is_closed ? 8 : 0);
            }
        });
    }

    /**
     * Both send paths post to this topic by id and owner; text with attachments goes here, while
     * sendCommentPayload passes only the payload string.
     */
    @Override
    protected String sendComment(String s, List<String> list) {
        return ApiRequests.buildSendTextRequest(topic.getId(), topic.owner_id, s, list, commentFromGroup, null, commandReceiver);
    }

    @Override
    protected String sendCommentPayload(String s) {
        return ApiRequests.buildSendTextRequest(topic.getId(), topic.owner_id, null, null, commentFromGroup, s, commandReceiver);
    }

    /**
     * True for a moderator (hasAvatarMenu), or when an author holder exists, allows editing and
     * the topic was created by the current user; e.g. a null holder without moderation gives
     * false.
     */
    protected boolean canEdit() {
        if (!hasAvatarMenu() && (authorHolder == null || !authorHolder.canEdit || !isOwnTopic())) {
            return false;
        }
        return true;
    }

    /**
     * Compares the topic creator id with the stored user id converted to int.
     */
    protected boolean isOwnTopic() {
        return topic.created_by == Integer.valueOf(AppSettings.getUserId()).intValue();
    }

    /**
     * Returns no header without a poll; otherwise inflates the poll layout and tags it with a
     * PollViewHolder that sends vote clicks to this fragment.
     */
    @Override
    public View onCreateHeaderView(ViewGroup group) {
        if (poll == null)
            return null;
        headerView = mInflater.inflate(R.layout.list_item_topic_poll, group, false);
        headerView.setTag(new PollViewHolder(headerView, this));
        return headerView;
    }

    /**
     * Fills the header made in onCreateHeaderView; the view's tag must be the PollViewHolder set
     * there.
     */
    @Override
    public void bindLikedUsers(View view) {
        if (poll != null) {
            PollViewHolder holder = (PollViewHolder) view.getTag();
            holder.poll = poll;
            ViewHolderHelper.bindPoll(mInflater, holder.pollLayout, poll, holder, true);
        }
    }

    /**
     * Owner ids are negated here and in getTargetUserId, likeComment and unlikeComment, while the
     * request builders elsewhere take owner_id as is.
     */
    @Override
    protected void copyCommentText(int i) {
        startActivity(IntentFactory.commentIntent("topic_comment", -topic.owner_id, i));
    }

    @Override
    protected String commentRequestKeyFor(int i) {
        return ApiRequests.getComments(topic.getId(), topic.owner_id, i, 100, commandReceiver);
    }

    @Override
    protected void deleteComment(int i) {
        // Keeps the key in the inherited refreshRequestKey, unlike topic deletion, which uses
        // deleteRequestId.
        refreshRequestKey = ApiRequests.deleteComment(topic.owner_id, topic.getId(), i, commandReceiver);
    }

    /**
     * Shows loading and starts deleting the whole topic; when that key comes back, showResult
     * broadcasts the deletion and finishes the activity.
     */
    @Override
    public void onTextCopied(String s) {
        showLoading();
        deleteRequestId = ApiRequests.deleteTopic(topic.owner_id, topic.getId(), commandReceiver);
    }

    @Override
    protected void editComment(int i) {
        // Request code 1001 is not matched in onActivityResult here, so its result falls through
        // to the base class.
        startActivityForResult(IntentFactory.editCommentIntent(adapter.getItem(i), topic), 1001);
    }

    @Override
    protected AuthorHolder currentAuthor() {
        return authorHolder;
    }

    /**
     * Returns the key of a new getComments request built with 0 and 50, not a sort key;
     * currentSortOrder supplies no order.
     */
    @Override
    protected String currentSortKey() {
        return ApiRequests.getComments(topic.getId(), topic.owner_id, 0, 50, commandReceiver);
    }

    @Override
    protected String currentSortOrder() {
        return null;
    }

    @Override
    protected int getTargetUserId() {
        // Gives 0 before the topic is loaded.
        if (topic != null)
            return -topic.owner_id;
        else
            return 0;
    }

    @Override
    protected boolean hasAvatarMenu() {
        // Moderation rights mean an author holder with a group and groupCount above 1; this
        // controls the delete, close and pin items and the item state flags.
        if (authorHolder != null && authorHolder.hasGroup && authorHolder.groupCount > 1)
            return true;
        return false;
    }

    @Override
    public boolean hasPoll() {
        return poll != null;
    }

    @Override
    protected void likeComment(int i) {
        likeRequestKey = ApiRequests.likeComment("topic_comment", -topic.owner_id, i, null, commandReceiver);
    }

    @Override
    protected void onCommentsLoaded(Object obj) {
        // Any other object, null included, skips the settings setup and passes null comments to
        // the base.
        VKApiCommentsExtended comments = null;
        if (obj != null && (obj instanceof VKApiTopicCommentsExtended)) {
            VKApiTopicCommentsExtended extended = (VKApiTopicCommentsExtended) obj;
            comments = extended.comments;
            // A wrapper with null comments leaves the previous poll in place.
            if (comments != null)
                poll = comments.poll;
            // Settings are rebuilt on every wrapper load; without an owner group they keep their
            // defaults.
            CommentsSettings settings = new CommentsSettings();
            if (extended.owner_group != null) {
                authorHolder = new TopicAuthorHolder(extended.owner_group);
                boolean flag;
                if (authorHolder.hasGroup && authorHolder.groupCount > 1)
                    flag = true;
                else
                    flag = false;
                settings.setHasAuthor(flag);
                settings.setAvatarVisible(authorHolder.hasGroup);
                settings.setAuthorVisible(authorHolder.hasGroup);
            }
            adapter.setSettings(settings);
            // The same moderation flag feeds all three item state values.
            adapter.setItemState(new PostItemState(hasAvatarMenu(), hasAvatarMenu(), hasAvatarMenu()));
            FragmentActivity activity = getActivity();
            // Rebuilds the menu so items that depend on hasAvatarMenu and canEdit match the new
            // author holder.
            if (activity != null)
                androidx.core.app.ActivityCompat.invalidateOptionsMenu(activity);
        }
        // Captured before the base call; with "desc" sort order the list scrolls to the bottom
        // only if no edge scroll was pending.
        boolean flag = pendingScrollToEdge;
        super.onCommentsLoaded(comments);
        if (TextUtils.equals(AppSettings.getCommentsSortOrder(), "desc") && !flag)
            scrollToBottom();
        setLoadingVisible(false);
    }

    @Override
    protected void onCommentsLoadedSilently(Object obj) {
        // Unwraps to the inner comments; anything that is not a wrapper reaches the base as null.
        VKApiTopicCommentsExtended extended = null;
        if (obj != null && (obj instanceof VKApiTopicCommentsExtended))
            extended = (VKApiTopicCommentsExtended) obj;
        obj = extended;
        if (extended != null)
            obj = extended.comments;
        super.onCommentsLoadedSilently(obj);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.post_details, menu);
        MenuItem attachItem = menu.findItem(R.id.id_attach);
        if (attachItem != null)
            attachItem.setIcon(IconLoader.getDrawable(TheApp.getInstance(), R.drawable.ic_post_attach_svg));
        // Attachments are hidden for closed topics, and report is always hidden. Items are looked
        // up without null checks, so the post_details menu must hold each id and topic must
        // already be set.
        menu.findItem(R.id.id_attach).setVisible(!topic.is_closed);
        menu.findItem(R.id.more_report).setVisible(false);
        menu.findItem(R.id.more_delete).setVisible(hasAvatarMenu());
        menu.findItem(R.id.more_edit).setVisible(canEdit());
        MenuItem closeItem = menu.findItem(R.id.more_close);
        closeItem.setVisible(hasAvatarMenu());
        // Each title offers the opposite of the current state, e.g. a pinned topic shows the unpin
        // label.
        closeItem.setTitle(TheApp.getInstance().getString(topic.is_closed ? R.string.menu_label_open_topic : R.string.menu_label_close_topic));
        MenuItem pinItem = menu.findItem(R.id.more_pin);
        pinItem.setVisible(hasAvatarMenu());
        pinItem.setTitle(TheApp.getInstance().getString(topic.is_fixed ? R.string.menu_label_unpin_topic : R.string.menu_label_pin_topic));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Pin and close toggle on the current flags, but the flags change only in showResult
            // after the request succeeds.
            case R.id.more_pin:
                showLoading();
                if (topic.is_fixed) {
                    unpinRequestId = ApiRequests.unpinTopic(topic.owner_id, topic.getId(), commandReceiver);
                } else {
                    pinRequestId = ApiRequests.pinTopic(topic.owner_id, topic.getId(), commandReceiver);
                }
                break;

            case R.id.more_close:
                showLoading();
                if (topic.is_closed) {
                    openRequestId = ApiRequests.openTopic(topic.owner_id, topic.getId(), commandReceiver);
                } else {
                    closeRequestId = ApiRequests.closeTopic(topic.owner_id, topic.getId(), commandReceiver);
                }
                break;

            case R.id.more_edit:
                // Request code 10001 is handled in onActivityResult, which takes the edited topic.
                startActivityForResult(IntentFactory.editTopicIntent(topic), 10001);
                break;

            case R.id.id_attach:
                // Adding is refused once the list holds exactly maxAttachmentCount items.
                if (attachments.size() == maxAttachmentCount()) {
                    Toast.makeText(getActivity(), TheApp.getInstance().getString(R.string.error_max_attachments), Toast.LENGTH_SHORT).show();
                } else {
                    pickAttachment(R.id.id_attach);
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPostClicked(VKApiPost post) {
    }

    @Override
    public void onPostBound(VKApiPost post) {
    }

    @Override
    public void onRequestFailed(String s, ExceptionWithErrorCode error, ApiRequest<?> request) {
        // Clears both loading indicators before the base handling, so a failed pin, close or
        // delete does not leave them showing.
        setLoadingVisible(false);
        hideProgressDialog();
        super.onRequestFailed(s, error, request);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the possibly edited topic, so recreation restores it instead of the original
        // argument.
        bundle.putParcelable("arg.TOPIC", topic);
    }

    @Override
    protected void unlikeComment(int i) {
        likeRequestKey = ApiRequests.unlikeComment("topic_comment", -topic.owner_id, i, commandReceiver);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Saved state wins over the arguments, so an edited topic survives recreation; topic is
        // set before the reload and reply-visibility steps below.
        if (bundle == null)
            topic = (VKApiTopic) getArguments().getParcelable("arg.TOPIC");
        else
            topic = (VKApiTopic) bundle.getParcelable("arg.TOPIC");
        reloadComments(false);
        setHasOptionsMenu(true);
        updateReplyVisibility();
        setLoadingVisible(true);
    }

    @Override
    public void onActivityResult(int i, int j, Intent intent) {
        if (i == 10001) {
            // -1 is Activity.RESULT_OK. The edited topic replaces the field, is pushed to the host
            // TopicDetailsActivity and is broadcast; other results for 10001 are ignored.
            if (j == -1 && intent != null && intent.hasExtra("extra.topic_info")) {
                topic = (VKApiTopic) intent.getParcelableExtra("extra.topic_info");
                TopicDetailsActivity activity = (TopicDetailsActivity) getActivity();
                if (activity != null)
                    activity.setTopic(topic);
                broadcastTopicUpdated(topic);
            }
        } else {
            super.onActivityResult(i, j, intent);
            return;
        }
    }

    @Override
    public void copyLink() {
        ClipboardUtils.copyText(UserFormatter.buildLink("topic", topic.owner_id, topic.getId()), null);
    }

    @Override
    public void onReplyToComment(VKApiComment comment, AuthorHolder holder) {
        // Replies open a separate screen with the parent comment attached, instead of using the
        // inline reply box.
        Intent intent = IntentFactory.replyToTopicIntent(topic);
        intent.putExtra("arg.EXTRA_PARENT_COMMENT", comment);
        startActivity(intent);
    }

    @Override
    public void showResult(String s, Object obj) {
        hideProgressDialog();
        int i;
        // i stays 0 for deletion and for results handed to the base. Only a flag change shows a
        // snackbar, rebuilds the menu and reply box, updates the activity's pin state and
        // broadcasts.
        if (TextUtils.equals(s, pinRequestId)) {
            topic.is_fixed = true;
            i = R.string.topic_pinned;
        } else if (TextUtils.equals(s, unpinRequestId)) {
            topic.is_fixed = false;
            i = R.string.topic_unpinned;
        } else if (TextUtils.equals(s, openRequestId)) {
            topic.is_closed = false;
            i = R.string.topic_open;
        } else if (TextUtils.equals(s, closeRequestId)) {
            topic.is_closed = true;
            i = R.string.topic_closed;
        } else {
            if (TextUtils.equals(s, deleteRequestId)) {
                // Deletion broadcasts TOPIC_DELETED with the ids and then closes the screen.
                Intent intent = new Intent("com.welvevik.vkfree.TOPIC_DELETED");
                intent.putExtra("com.welvevik.vkfree.EXTRA_GROUP_ID", topic.owner_id);
                intent.putExtra("com.welvevik.vkfree.EXTRA_TOPIC_ID", topic.getId());
                LocalBroadcastManager.getInstance(TheApp.getInstance()).sendBroadcast(intent);
                Activity activity = getActivity();
                if (activity != null)
                    activity.finish();
            } else {
                super.showResult(s, obj);
            }
            i = 0;
        }
        FragmentActivity current = getActivity();
        if (i > 0 && current != null) {
            ((com.welvevik.vkfree.ui.BaseFabRefreshActivity) (current)).showSnackbar(TheApp.getInstance().getString(i));
            androidx.core.app.ActivityCompat.invalidateOptionsMenu(current);
            updateReplyVisibility();
            ((TopicDetailsActivity) current).updatePinState(topic.is_fixed, topic.is_closed);
            broadcastTopicUpdated(topic);
        }
    }

    @Override
    protected boolean shouldUseSimpleChooser() {
        return true;
    }
}
