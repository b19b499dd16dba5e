package app.newsfeed;

import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKApiComment;
import com.welvevik.vkfree.commands.AddVoteCommand;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What a post row ({@link PostViewHolder}) reports: taps on the post, its author, links and
 * attachments, the like and repost buttons, poll votes and the items of its menus. The can* and
 * onRepost* methods answer whether the screen took the action.
 */
public interface PostListener {

    /** Opens the post's page, at its comments when scrollToComments is set. */
    void onPostClick(VKApiPost post, HashMap<Integer, AuthorHolder> authors, boolean scrollToComments);

    /** Opens the thread of the post's preview comment. */
    void onCommentThread(VKApiPost post, HashMap<Integer, AuthorHolder> authors, VKApiComment comment);

    /** False when the screen left the tap to the row, which then opens the post. */
    boolean canOpenPost(VKApiPost post);

    /** Likes or unlikes the post; true when the row should show the new state at once. */
    boolean canLike(VKApiPost post);

    /** The list of who liked the post. */
    void onLikedClick();

    /** Reposts the post to the user's wall; true when the row should count the repost at once. */
    boolean canRepostToWall(VKApiPost post);

    /** Reposts the post to a community the user picks; true when handled. */
    boolean onRepostToGroup(VKApiPost post);

    /** Sends the post in a message; true when handled. */
    boolean onRepostMessage(VKApiPost post);

    void onPhotoClick(VKApiPost post, VKAttachments.VKDrawableAttachment drawable);

    void onVideoClick(String url, String name);

    void onAudioClick(String url);

    void onDocumentClick(VKApiDocument document);

    void onAlbumClick(VKApiPhotoAlbum album);

    void onMarketClick(VKApiMarket item);

    void onLinkClick(String url);

    /** A link of the text or an attached link or page, with the title to show it under. */
    void openLink(String name, String url, boolean maximized);

    /** A user's (positive id) or community's (negative id) page; name and image may be null. */
    void onProfileClick(int id, String name, String imageUrl);

    /** A mention of an account on another instance: its id there and the instance's host. */
    void onMentionClick(String name, String id, String instance);

    void onBookmarkAdded(VKApiPost post);

    void onBookmarkRemoved(VKApiPost post);

    void onDelete(int position, VKApiPost post);

    void onEdit(int position, VKApiPost post);

    /** Publishes a postponed or suggested post: its menu offers this only in their lists. */
    default void onPublish(VKApiPost post) {
    }

    void onReport(int position, VKApiPost post);

    /** Pins the post, or unpins a pinned one. */
    void onPin(int position, VKApiPost post);

    void onHide(int position, VKApiPost post);

    void onUnsubscribe(int position, VKApiPost post);

    /**
     * A vote in the post's poll: the holder's answer, or the given answer ids for a poll with
     * several choices; isUnvote takes the user's vote back.
     */
    void onVote(AddVoteCommand.VoteHolder holder, boolean isUnvote, ArrayList<Long> answerIds);
}
