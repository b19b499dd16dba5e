package api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKApiMessage;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiTopic;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPoll;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKPhotoArray;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.commands.AddVoteCommand;
import com.welvevik.vkfree.ui.CommunitiesActivity;
import com.welvevik.vkfree.ui.ErrorActivity;
import com.welvevik.vkfree.ui.FriendsActivity;
import com.welvevik.vkfree.ui.NewPostActivity;
import com.welvevik.vkfree.ui.PhotoAlbumActivity;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.welvevik.vkfree.ui.LoginActivity;
import com.welvevik.vkfree.ui.PhotoGalleryActivity;
import com.welvevik.vkfree.ui.WebActivity;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import java.util.ArrayList;
import java.util.HashMap;

import settings.AppSettings;

/**
 * Builds the intent of each screen with the extras that screen reads. Screens are named by class
 * name, so a screen can be asked for wherever it is declared in the manifest.
 */
public class IntentFactory {
    private static final String UI = "com.welvevik.vkfree.ui.";

    private static Intent screen(String name) {
        return new Intent().setClassName(TheApp.getContext(), UI + name);
    }

    /** The main screen: the start screen chosen in the general settings (entries_start_screen). */
    public static Intent createMainIntent() {
        return screen(new String[]{"NewsActivity", "MessagesActivity", "FriendsActivity", "ProfileActivity"}[AppSettings.getStartScreen()])
                .putExtra(FriendsActivity.EXTRA_IS_MAIN_MENU, true);
    }

    /** The PIN check in front of a stored account. */
    public static Intent createAccountIntent() {
        return screen("StartActivity").putExtra("com.welvevik.vkfree.ui.EXTRA_TYPE", 0);
    }

    /** The PIN check that BaseActivity puts in front of a screen. */
    public static Intent createVerifyPinIntent() {
        return screen("StartActivity").putExtra("com.welvevik.vkfree.ui.EXTRA_TYPE", 4);
    }

    public static Intent createLoginIntent() {
        return new Intent(TheApp.getContext(), LoginActivity.class);
    }

    /** Shows a message in a dialog over the current screen. */
    public static Intent createMessageIntent(String title, String message) {
        return new Intent(TheApp.getContext(), ErrorActivity.class)
                .putExtra("arg.EXTRA_TITLE", title)
                .putExtra("arg.EXTRA_MESSAGE", message);
    }

    public static Intent createErrorIntent(String title, String message) {
        return createMessageIntent(title, message);
    }

    /** Shows the error's title and message as ErrorActivity builds them. */
    public static Intent createExceptionIntent(ExceptionWithErrorCode error) {
        return new Intent(TheApp.getContext(), ErrorActivity.class).putExtra("arg.EXTRA_ERROR", error);
    }

    public static Intent createWebLoginIntent(String title, String url, boolean hasOverview, boolean noLogin) {
        return new Intent(TheApp.getContext(), WebActivity.class)
                .putExtra("arg.EXTRA_TITLE", title)
                .putExtra("arg.EXTRA_URL", url)
                .putExtra("arg.EXTRA_HAS_OVERVIEW", hasOverview)
                .putExtra("arg.EXTRA_NO_LOGIN", noLogin);
    }

    /** A web page in the app's web screen, with the toolbar in the screen's colour. */
    public static Intent createWebIntent(Context context, String title, String url, int color) {
        return new Intent(context, WebActivity.class)
                .putExtra("arg.EXTRA_TITLE", title)
                .putExtra("arg.EXTRA_URL", url)
                .putExtra("arg.EXTRA_COLOR", color);
    }

    public static Intent createBrowserIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** The terms of use in the app's web screen. */
    public static Intent createTermsIntent() {
        return createWebViewIntent(null, "https://m.vk.ru/terms", true, true);
    }

    public static Intent createPrivacyPolicyIntent() {
        return createWebViewIntent(null, "https://m.vk.ru/privacy", true, true);
    }

    public static Intent createShowAllAppsIntent(boolean selectMode) {
        return screen("AppsActivity").putExtra("extra.SELECT_MODE", selectMode);
    }

    public static Intent createDocumentIntent(Context context, String title, String url, int color) {
        // the document's page itself (the caller adds the access key), in the web screen
        return createWebIntent(context, title, url, color);
    }

    public static Intent createShareWithFriendIntent(VKAttachments.VKDrawableAttachment attachment) {
        return shareViaMessage(attachment);
    }

    public static Intent getUserProfileIntent(VKApiUser user) {
        return profile(user.id);
    }

    public static Intent getPhotoDetailsIntent(VKApiPhoto photo) {
        return screen("PhotoDetailsActivity").putExtra("extra.PHOTO", photo);
    }

    /** The photo's page again, for an answer to a comment (the caller adds the comment). */
    public static Intent createReplyIntent(VKApiPhoto photo) {
        return getPhotoDetailsIntent(photo);
    }

    /** The form that edits a comment on the photo. */
    public static Intent createEditIntent(VKApiComment comment, VKApiPhoto photo) {
        return createNewPostIntent(photo.owner_id, null).putExtra("extra.COMMENT", comment)
                .putExtra("extra.COMMENTED_ENTITY", photo);
    }

    /** The photo viewer over the given photos, opened at position. */
    public static Intent getPhotoViewerIntent(VKPhotoArray photos, VKApiPhotoAlbum album, VKApiPhoto photo, int position) {
        return new Intent(TheApp.getContext(), PhotoGalleryActivity.class)
                .putExtra("extra.PHOTOS", photos)
                .putExtra("extra.ALBUM", album)
                .putExtra("extra.PHOTO", photo)
                .putExtra("extra.POSITION", position);
    }

    public static Intent viewAlbumPhotos(VKPhotoArray photos, VKApiPhotoAlbum album, VKApiPhoto photo, int position, boolean canEdit) {
        return getPhotoViewerIntent(photos, album, photo, position).putExtra("extra.EXTRA_CAN_EDIT", canEdit);
    }

    public static Intent viewPeerPhotos(VKPhotoArray photos, VKApiPhoto photo, int peerId, String nextFrom, int position, boolean canEdit) {
        return viewAlbumPhotos(photos, null, photo, position, canEdit)
                .putExtra("arg.peer_id", peerId)
                .putExtra("arg.start_from", nextFrom);
    }

    /** The photo's own page, by its string id (<owner>_<id>, then _<access key> where it has one). */
    public static Intent viewPhoto(String photoId) {
        VKApiPhoto photo = new VKApiPhoto();
        String[] parts = photoId.split("_", 3);
        photo.owner_id = Integer.parseInt(parts[0]);
        photo.id = Integer.parseInt(parts[1]);
        photo.access_key = parts.length > 2 ? parts[2] : null;
        return getPhotoDetailsIntent(photo);
    }

    /** The same page by "<owner>_<id>". */
    public static Intent getPhotoIntent(String ownerAndId) {
        return viewPhoto(ownerAndId);
    }

    public static Intent editAlbum(VKApiPhotoAlbum album, int groupId) {
        return screen("CreateEditAlbumActivity").putExtra("extra.EXTRA_ALBUM", album).putExtra("extra.EXTRA_GROUP_ID", groupId);
    }

    public static Intent editPhotos(VKApiPhotoAlbum album, ArrayList<String> paths) {
        return screen("EditAlbumPhotosActivity").putExtra("extra.EXTRA_ALBUM", album).putExtra("extra.EXTRA_PATHS", paths);
    }

    private static Intent profile(int profileId) {
        return screen("ProfileActivity").putExtra("extra.profile_id", profileId);
    }

    public static Intent profileIntent(int profileId) {
        return profile(profileId);
    }

    public static Intent profileIntent(VKApiUser user) {
        return getProfileIntent(user);
    }

    /** A user's or a community's profile, shown with the name and photo it has until it loads. */
    public static Intent getProfileIntent(VKApiUser user) {
        return profile(user.id).putExtra("extra.name", user.full_name);
    }

    public static Intent getUserIntent(VKApiUser user) {
        return getProfileIntent(user);
    }

    /** A poll with the author of what it is in. */
    public static Intent newPollIntent(VKApiPoll poll, AuthorHolder author) {
        return screen("PollActivity").putExtra("extra.EXTRA_POLL", poll).putExtra("extra.EXTRA_AUTHOR", (android.os.Parcelable) author);
    }

    /** The voters of the holder's answers. */
    public static Intent getPollVotersIntent(AddVoteCommand.VoteHolder holder) {
        return screen("VotersListActivity").putExtra("extra.VOTE_HOLDER", holder);
    }

    /** The voters of all the poll's answers. */
    public static Intent pollResults(VKApiPoll poll, AuthorHolder ownerNames) {
        AddVoteCommand.VoteHolder holder = new AddVoteCommand.VoteHolder(poll.owner_id, poll.id, 0, poll.is_board);
        holder.answerIds = new int[poll.answers.size()];
        for (int i = 0; i < holder.answerIds.length; i++) {
            holder.answerIds[i] = poll.answers.get(i).id;
        }
        return getPollVotersIntent(holder);
    }

    public static Intent createProfileIntent(VKApiUserFull user) {
        return getProfileIntent(user);
    }

    public static Intent userIntent(VKApiUserFull user) {
        return getProfileIntent(user);
    }

    public static Intent profileInfo(VKApiUserFull user, VKApiCommunityFull community) {
        return community != null ? profile(-community.id).putExtra("extra.name", community.name) : getProfileIntent(user);
    }

    public static Intent communityContacts(int id, VKApiCommunityFull community) {
        return profile(-id).putExtra("extra.name", community.name);
    }

    public static Intent mainIntent() {
        return createMainIntent();
    }

    /** Sign-in of another account: the direct login, which returns to the caller when done. */
    public static Intent getAddAccountIntent(boolean startMain) {
        return screen("LoginDirectActivity").putExtra("extra.start", startMain);
    }

    public static Intent createAddAccountIntent(boolean startMain) {
        return getAddAccountIntent(startMain);
    }

    private static Intent pin(int type) {
        return screen("StartActivity").putExtra("com.welvevik.vkfree.ui.EXTRA_TYPE", type);
    }

    /** Where a right PIN at the start leads: the main screen. */
    public static Intent createHomeIntent() {
        return createMainIntent();
    }

    /** A change of the PIN goes on, once the old one is given, to setting the new one. */
    public static Intent createResumeIntent() {
        return getSetPinIntent();
    }

    public static Intent getChangePinIntent() {
        return pin(1);
    }

    public static Intent getRemovePinIntent() {
        return pin(2);
    }

    public static Intent getSetPinIntent() {
        return pin(3);
    }

    public static Intent getEnableFingerprintIntent() {
        return pin(5);
    }

    public static Intent getDisableFingerprintIntent() {
        return pin(6);
    }

    public static Intent createAnalyzerIntent(int tab) {
        return screen("ClearDataActivity").putExtra("extra.TYPE", tab);
    }

    /** The analyzer's tools (SettingsActivity's page 3, titled as the drawer's item). */
    public static Intent getAnalyzerIntent() {
        return screen("SettingsActivity").putExtra("extra.type", 3);
    }

    /** A conversation's stats (StatsActivity). */
    public static Intent analyzerIntent(int dialogId, AuthorHolder user) {
        return screen("StatsActivity").putExtra("extra.DIALOG_ID", dialogId).putExtra("extra.AUTHOR", (android.os.Parcelable) user);
    }

    /** The conversations to pick one for its stats (the list's analyzer mode, type 2). */
    public static Intent createAnalyzerStatsIntent() {
        return screen("MessagesSelectionActivity").putExtra("extra.TYPE", 2);
    }

    public static Intent getAppsIntent() {
        return screen("AppsActivity");
    }

    public static Intent getBlackListIntent() {
        return screen("BlackListActivity").putExtra("EXTRA_TYPE", 4);
    }

    /** The people hidden from the news (BlackListActivity's type 5). */
    public static Intent getHiddenItemsIntent() {
        return getBlackListIntent().putExtra("EXTRA_TYPE", 5);
    }

    /** Who is kept from seeing the user's stories (BlackListActivity's type 9). */
    public static Intent getStoriesBlackListIntent() {
        return getBlackListIntent().putExtra("EXTRA_TYPE", 9);
    }

    public static Intent createPrivacyIntent() {
        return createPrivacyPolicyIntent();
    }

    public static Intent getPrivacyIntent() {
        return screen("EditPrivacyActivity");
    }

    public static Intent createEditProfileIntent() {
        return screen("EditProfileActivity");
    }

    /** The messages marked important, in the chat screen's read-only list (type 2). */
    public static Intent createImportantMessagesIntent() {
        return screen("DialogActivity").putExtra("extra.type", 2);
    }

    public static Intent newChatIntent() {
        return screen("CreateChatActivity");
    }

    public static Intent newMessageIntent() {
        return screen("MessagesSelectionActivity").putExtra("extra.TYPE", 0);
    }

    private static Intent dialog(int peerId, String name, String avatarUrl) {
        return screen("DialogActivity").putExtra("extra.profile_id", peerId)
                .putExtra("extra.name", name).putExtra("extra.avatarUrl", avatarUrl);
    }

    public static Intent createUserChatIntent(VKApiUserFull user) {
        return dialog(user.id, user.full_name, user.photo_100);
    }

    public static Intent createCommunityChatIntent(VKApiCommunityFull community) {
        return dialog(-community.id, community.name, community.photo_100);
    }

    public static Intent chat(FragmentActivity activity, String title, String chatId, boolean isGroup, int type) {
        return dialog(Integer.parseInt(chatId), title, null).putExtra("extra.type", type);
    }

    /** A conversation, opened with messages to forward, attachments, text or photos to send. */
    public static Intent chatIntent(int dialogId, String title, String photo, boolean isChat,
                                    VKList<VKApiMessage> forwardMessages, ArrayList<AuthorHolder> authors,
                                    VKAttachments attachments, String text, ArrayList<Uri> photos) {
        return dialog(isChat ? util.UserFormatter.toPeerId(dialogId, true) : dialogId, title, photo).putExtra("extra.type", isChat ? 1 : 0)
                .putExtra("extra.FORWARD_MESSAGES", forwardMessages)
                .putExtra("extra.FORWARD_MESSAGES_AUTHORS", authors)
                .putExtra("extra.ATTACHMENTS", attachments)
                .putExtra("extra.TEXT", text)
                .putExtra("extra.PHOTOS", photos);
    }

    /** The same, with a file to send as well. */
    public static Intent chatIntent(int dialogId, String title, String photo, boolean isChat,
                                    VKList<VKApiMessage> forwardMessages, ArrayList<AuthorHolder> authors,
                                    VKAttachments attachments, String text, ArrayList<Uri> photos, Uri file) {
        return chatIntent(dialogId, title, photo, isChat, forwardMessages, authors, attachments, text, photos)
                .putExtra("extra.FILE", file);
    }

    public static Intent forwardIntent(VKList<VKApiMessage> forwardMessages, ArrayList<AuthorHolder> authors,
                                       VKAttachments attachments) {
        return screen("MessagesSelectionActivity").putExtra("extra.TYPE", 1)
                .putExtra("extra.FORWARD_MESSAGES", forwardMessages)
                .putExtra("extra.EXTRA_FORWARD_MESSAGES_AUTHORS", authors)
                .putExtra("extra.ATTACHMENTS", attachments);
    }

    public static Intent createForwardIntent(VKApiUserFull user, VKList<VKApiMessage> forwardMessages,
                                             ArrayList<AuthorHolder> authors, VKAttachments attachments,
                                             String text, ArrayList<Uri> photos, Uri file) {
        return forwardIntent(forwardMessages, authors, attachments)
                .putExtra("extra.TEXT", text).putExtra("extra.PHOTOS", photos).putExtra("extra.FILE", file);
    }

    /** A user's profile, opened by an admin of the community adminGroupId (0: none), who may ban the user. */
    public static Intent newUserIntent(VKApiUser user, int adminGroupId) {
        return profile(user.id).putExtra("extra.admin_group_id", adminGroupId);
    }

    public static Intent createGroupBanIntent(int groupId, int ownerId) {
        return screen("BanInGroupActivity").putExtra("extra.GROUP_ID", groupId).putExtra("extra.OWNER_ID", ownerId);
    }

    public static Intent createCommunityManagementIntent(VKApiCommunityFull community) {
        return screen("EditCommunityActivity").putExtra("EXTRA_COMMUNITY", community);
    }

    private static Intent wallPosts(int ownerId) {
        return screen("WallPostsActivity").putExtra("extra.OWNER_ID", ownerId);
    }

    /** The wall's postponed posts: post type 3. */
    public static Intent createWallPostsIntent(int ownerId) {
        return wallPosts(ownerId).putExtra("extra.POST_TYPE", 3);
    }

    /** The posts suggested to the community's wall: post type 2. */
    public static Intent createCommunityPostsIntent(int ownerId, boolean isAdmin, VKApiCommunityFull community) {
        return wallPosts(ownerId).putExtra("extra.IS_ADMIN", isAdmin).putExtra("extra.EXTRA_COMMUNITY", community)
                .putExtra("extra.POST_TYPE", 2);
    }

    /** The wall (post type 0), whose hashtags search it. */
    public static Intent createWallSearchIntent(int ownerId, boolean isAdmin) {
        return wallPosts(ownerId).putExtra("extra.IS_ADMIN", isAdmin);
    }

    /** The owner's wall (post type 0). */
    public static Intent ownerWall(int ownerId, boolean ownerOnly) {
        return wallPosts(ownerId);
    }

    public static Intent createNewPostIntent(int ownerId, VKApiCommunityFull community) {
        return new Intent(TheApp.getContext(), NewPostActivity.class)
                .putExtra("extra.OWNER_ID", ownerId).putExtra("extra.EXTRA_COMMUNITY", community);
    }

    public static Intent editPost(VKApiPost post, VKApiCommunityFull community) {
        return createNewPostIntent(post.owner_id, community).putExtra("extra.POST", post);
    }

    /** The topic form for a new topic of the community's board: a topic without an id. */
    public static Intent createNewTopicIntent(int groupId, VKApiCommunityFull community, boolean poll) {
        VKApiTopic topic = new VKApiTopic();
        topic.owner_id = Math.abs(groupId);
        return editTopicIntent(topic).putExtra("extra.GROUP_ID", groupId)
                .putExtra("extra.EXTRA_COMMUNITY", community).putExtra("extra.POLL", poll);
    }

    public static Intent editTopicIntent(VKApiTopic topic) {
        return screen("EditTopicActivity").putExtra("extra.EXTRA_TOPIC_INFO", topic);
    }

    public static Intent newTopicIntent(int id, int groupId, int createdBy, String title, boolean closed, boolean fixed) {
        return createTopicIntent(id, groupId, createdBy, title, closed, fixed);
    }

    /** Who liked a comment of the type ("topic_comment") on the owner's (a community's negated id) board or wall. */
    public static Intent commentIntent(String type, int ownerId, int commentId) {
        return createLikesIntent(type, ownerId, commentId);
    }

    /** Editing a comment of the topic. */
    public static Intent editCommentIntent(VKApiComment comment, VKApiTopic topic) {
        return replyToTopicIntent(topic).putExtra("extra.COMMENT", comment);
    }

    /** A comment for the topic, written in the post form. */
    public static Intent replyToTopicIntent(VKApiTopic topic) {
        return createNewPostIntent(-topic.owner_id, null).putExtra("extra.COMMENTED_ENTITY", topic);
    }

    public static Intent getTopicsIntent(int groupId, VKApiCommunityFull community) {
        return screen("TopicsActivity").putExtra("extra.GROUP_ID", groupId).putExtra("extra.EXTRA_COMMUNITY", community);
    }

    /** One topic of a community's board. */
    public static Intent createTopicIntent(int id, int groupId, int createdBy, String title, boolean closed, boolean fixed) {
        VKApiTopic topic = new VKApiTopic();
        topic.id = id;
        topic.owner_id = groupId;
        topic.created_by = createdBy;
        topic.title = title;
        topic.is_closed = closed;
        topic.is_fixed = fixed;
        return screen("TopicDetailsActivity").putExtra("extra.TOPIC", topic);
    }

    public static Intent topicIntent(int id, int groupId, int createdBy, String title, boolean closed, boolean fixed) {
        return createTopicIntent(id, groupId, createdBy, title, closed, fixed);
    }

    /** A community's page (id: the community's negated id); its name and photo show until it loads. */
    public static Intent getCommunityIntent(int id, String name, String photo) {
        return profile(id, name, photo);
    }

    public static Intent createPickCommunityIntent() {
        return screen("CommunitiesSelectionActivity");
    }

    public static Intent createSearchIntent(String query) {
        return screen("NewsSearchActivity").putExtra("extra.QUERY", query);
    }

    /** The city or country pickers are searches of their own kind (type). */
    public static Intent createCitySelectIntent(int countryId) {
        return screen("SelectPlaceActivity").putExtra("extra.TYPE", 1).putExtra("extra.COUNTRY_ID", countryId);
    }

    public static Intent createCountrySelectIntent() {
        return screen("SelectPlaceActivity").putExtra("extra.TYPE", 2);
    }

    public static Intent getCitySelectIntent(int countryId) {
        return createCitySelectIntent(countryId);
    }

    public static Intent createSelectCityIntent(int countryId) {
        return createCitySelectIntent(countryId);
    }

    public static Intent getCountrySelectIntent() {
        return createCountrySelectIntent();
    }

    public static Intent createSelectCountryIntent() {
        return createCountrySelectIntent();
    }

    public static Intent createPhotoViewerIntent(VKPhotoArray photos, VKApiPhotoAlbum album, VKApiPhoto photo, int position) {
        return getPhotoViewerIntent(photos, album, photo, position);
    }

    public static Intent createPhotoViewIntent(VKPhotoArray photos, VKApiPhotoAlbum album, VKApiPhoto photo, int position) {
        return getPhotoViewerIntent(photos, album, photo, position);
    }

    public static Intent photoIntent(VKApiPhoto photo) {
        return getPhotoViewerIntent(null, null, photo, 0);
    }

    public static Intent album(VKApiPhotoAlbum album) {
        return new Intent(TheApp.getContext(), PhotoAlbumActivity.class).putExtra("extra.album", album);
    }

    /** A new album of the user, or of the community groupId. */
    public static Intent getCreateAlbumIntent(VKApiPhotoAlbum album, int groupId) {
        return editAlbum(album, groupId);
    }

    private static Intent myPhotos(int ownerId) {
        return screen("MyPhotosActivity").putExtra("com.welvevik.vkfree.ui.EXTRA_USER_ID", ownerId);
    }

    public static Intent userPhotos(int userId) {
        return myPhotos(userId);
    }

    public static Intent communityPhotos(VKApiCommunityFull community) {
        return myPhotos(-community.id).putExtra("com.welvevik.vkfree.ui.EXTRA_COMMUNITY", community);
    }

    private static Intent documentsOf(int ownerId) {
        return screen("DocumentsActivity").putExtra("extra.EXTRA_OWNER_ID", ownerId);
    }

    public static Intent documents(int ownerId) {
        return documentsOf(ownerId);
    }

    public static Intent documentsIntent(int ownerId) {
        return documentsOf(ownerId);
    }

    public static Intent getDocumentsIntent(int ownerId) {
        return documentsOf(ownerId);
    }

    public static Intent getDocumentIntent(VKApiDocument doc) {
        return screen("DocumentActivity").putExtra("arg.EXTRA_DOCUMENT", doc);
    }

    /** A page in the app's web screen, which always offers a refresh and has no bookmark action. */
    public static Intent webIntent(String title, String url, boolean reloadMenu, boolean enableBookmark) {
        return createWebViewIntent(title, url, false, false);
    }

    /** Shares the document's link with another app. */
    public static Intent shareDocumentIntent(VKApiDocument doc) {
        return shareIntent(doc.title + "\n" + doc.url, null, null);
    }

    public static Intent gif(VKApiDocument document) {
        return screen("GifActivity").putExtra("extra.EXTRA_GIF", document);
    }

    public static Intent followersIntent(int userId) {
        return screen("FollowersActivity").putExtra("extra.EXTRA_USER_ID", userId);
    }

    public static Intent followers(String userId) {
        return followersIntent(Integer.parseInt(userId));
    }

    public static Intent friendsIntent(String userId) {
        return new Intent(TheApp.getContext(), FriendsActivity.class).putExtra("extra.USER_ID", userId);
    }

    public static Intent friends(String userId) {
        return friendsIntent(userId);
    }

    /** The own friends of one sex (1 female, 2 male) to pick one from; the result's "user" is the friend. */
    public static Intent createSelectFriendIntent(int sex) {
        return new Intent(TheApp.getContext(), FriendsActivity.class).putExtra(FriendsActivity.EXTRA_SELECT_SEX, sex);
    }

    public static Intent groups(int userId) {
        return new Intent(TheApp.getContext(), CommunitiesActivity.class).putExtra("extra.USER_ID", userId);
    }

    public static Intent pagesIntent(int userId) {
        return screen("PagesActivity").putExtra("extra.USER_ID", userId);
    }

    public static Intent members(int groupId, boolean isAdmin) {
        return screen("SubscribersActivity").putExtra("extra.GROUP_ID", groupId).putExtra("extra.IS_ADMIN", isAdmin);
    }

    public static Intent getMembersIntent(int groupId, boolean isAdmin) {
        return members(groupId, isAdmin);
    }

    public static Intent getCommunityLinksIntent(VKApiCommunityFull community) {
        return screen("LinksActivity").putExtra("extra.GROUP_ID", community.id).putExtra("extra.LINKS", community.links);
    }

    public static Intent getStoriesIntent(int ownerId) {
        return screen("StoriesActivity").putExtra("extra.OWNER_ID", ownerId);
    }

    public static Intent storiesIntent(int ownerId) {
        return getStoriesIntent(ownerId);
    }

    /** An owner's videos and video albums (the drawer's Videos adds its main-menu flag). */
    private static Intent videosOf(int ownerId) {
        return screen("VideosAndAlbumsActivity").putExtra("extra.OWNER_ID", ownerId);
    }

    /** The videos of one video album. */
    public static Intent videoAlbumIntent(int ownerId, int albumId, String title) {
        return screen("VideosActivity").putExtra("extra.OWNER_ID", ownerId).putExtra("extra.ALBUM_ID", albumId)
                .putExtra("extra.ALBUM_TITLE", title);
    }

    public static Intent createVideoIntent(VKApiVideo video) {
        return videoIntent(video);
    }

    public static Intent getVideosIntent(int ownerId) {
        return videosOf(ownerId);
    }

    public static Intent videosIntent(int ownerId) {
        return videosOf(ownerId);
    }

    public static Intent videos(int ownerId) {
        return videosOf(ownerId);
    }

    public static Intent videoIntent(VKApiVideo video) {
        return screen("VideoDetailsActivity").putExtra("extra.VIDEO", video);
    }

    /** The video's page again, for an answer to a comment (the caller adds the comment). */
    public static Intent createVideoCommentIntent(VKApiVideo video) {
        return videoIntent(video);
    }

    /** The form that edits a comment on the video. */
    public static Intent createEditCommentIntent(VKApiComment comment, VKApiVideo video) {
        return createNewPostIntent(video.owner_id, null).putExtra("extra.COMMENT", comment)
                .putExtra("extra.COMMENTED_ENTITY", video);
    }

    public static Intent audios(int ownerId) {
        return screen("MusicActivity").putExtra("extra.OWNER_ID", ownerId);
    }

    public static Intent playlist(String ownerId, String playlistId, String accessKey) {
        return screen("MusicActivity").putExtra("extra.OWNER_ID", Integer.parseInt(ownerId))
                .putExtra("extra.PLAYLIST_ID", playlistId).putExtra("extra.ACCESS_KEY", accessKey);
    }

    public static Intent getMarketIntent(VKApiMarket market) {
        return screen("MarketDetailsActivity").putExtra("extra.MARKET", market);
    }

    public static Intent market(VKApiMarket market) {
        return getMarketIntent(market);
    }

    /** A reply to a market item's comment: the item's page, as for a photo or a video. */
    public static Intent newMarketComment(VKApiMarket market) {
        return getMarketIntent(market);
    }

    /** The form that edits a comment on the market item. */
    public static Intent editMarketComment(VKApiComment comment, VKApiMarket market) {
        return createNewPostIntent(market.owner_id, null).putExtra("extra.COMMENT", comment)
                .putExtra("extra.COMMENTED_ENTITY", market);
    }

    /** The item sent in a message to a conversation the user picks. */
    public static Intent shareViaMessage(VKAttachments.VKApiAttachment item) {
        return forwardIntent(null, null, new VKAttachments(item));
    }

    /** The community's conversation, with the attachments to send. */
    public static Intent writeToGroup(VKApiCommunityFull community, VKAttachments attachments) {
        return chatIntent(-community.id, community.name, community.photo_100, false, null, null, attachments, null, null);
    }

    /** The user's conversation, with the attachments to send. */
    public static Intent writeToUser(VKApiUserFull user, VKAttachments attachments) {
        return chatIntent(user.id, user.full_name, user.photo_100, false, null, null, attachments, null, null);
    }

    /** The items of one of an owner's market albums. */
    public static Intent albumIntent(int ownerId, int albumId, String title) {
        return markets(ownerId, albumId, title);
    }

    public static Intent getMarketAlbumIntent(int ownerId, int albumId, String title) {
        return albumIntent(ownerId, albumId, title);
    }

    public static Intent marketIntent(VKApiMarket market) {
        return getMarketIntent(market);
    }

    public static Intent markets(int ownerId, int albumId, String title) {
        return screen("MarketsActivity").putExtra("extra.OWNER_ID", ownerId)
                .putExtra("extra.ALBUM_ID", albumId).putExtra("extra.TITLE", title);
    }

    private static Intent post(VKApiPost post, HashMap<Integer, AuthorHolder> authors) {
        return screen("PostDetailsActivity").putExtra("arg.EXTRA_POST", post).putExtra("arg.EXTRA_USERS", authors);
    }

    public static Intent postView(VKApiPost post, HashMap<Integer, AuthorHolder> authors, boolean toComments) {
        return post(post, authors).putExtra("arg.EXTRA_TO_COMMENTS", toComments);
    }

    public static Intent postView(VKApiPost post, HashMap<Integer, AuthorHolder> authors, boolean toComments, boolean fromWall) {
        return postView(post, authors, toComments).putExtra("arg.EXTRA_FROM_WALL", fromWall);
    }

    public static Intent postIntent(VKApiPost post, HashMap<Integer, AuthorHolder> authors, boolean toComments, boolean fromWall) {
        return postView(post, authors, toComments, fromWall);
    }

    public static Intent postDetails(VKApiPost post) {
        return post(post, null);
    }

    /** A post by its string id ("<owner>_<id>"), loaded by the post screen. */
    public static Intent newMapIntent(String title, String lat, String lon) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon + "(" + Uri.encode(title) + ")"));
    }

    public static Intent postIntentById(String postId) {
        return screen("PostDetailsActivity").putExtra("arg.EXTRA_POST_ID", postId);
    }

    public static Intent wallPostIntent(String postId, boolean toComments) {
        return postIntentById(postId).putExtra("arg.EXTRA_TO_COMMENTS", toComments);
    }

    /** Who liked the item of the type ("post", "video", ...), who shared it, and which friends liked it. */
    public static Intent createLikesIntent(String type, int ownerId, int itemId) {
        return screen("LikesUserActivity").putExtra("com.welvevik.vkfree.ui.TYPE", type)
                .putExtra("com.welvevik.vkfree.ui.EXTRA_OWNER_ID", ownerId).putExtra("com.welvevik.vkfree.ui.EXTRA_ITEM_ID", itemId);
    }

    public static Intent createPostDetailsIntent(VKApiPost post, HashMap<Integer, AuthorHolder> authors, boolean fromWall) {
        return postView(post, authors, false, fromWall);
    }

    /** A comment's thread: the post's page, to which the caller adds the comment. */
    public static Intent createReplyIntent(VKApiPost post, HashMap<Integer, AuthorHolder> authors, boolean toComments,
                                           boolean fromWall) {
        return postView(post, authors, toComments, fromWall);
    }

    public static Intent createPostCommentsIntent(VKApiPost post) {
        return postView(post, null, true);
    }

    public static Intent createPostInfoIntent(String postId) {
        return postIntentById(postId);
    }

    public static Intent createEditPostIntent(VKApiPost post, VKApiCommunityFull community) {
        return editPost(post, community);
    }

    /** Editing a comment: the comment, and the post it is under. */
    public static Intent createEditCommentIntent(VKApiComment comment, VKApiPost post) {
        return createNewPostIntent(post.owner_id, null).putExtra("extra.COMMENT", comment)
                .putExtra("extra.COMMENTED_ENTITY", post);
    }

    /** The web page of the owner's post ("post") or of a comment on the owner's wall ("comment"). */
    public static Intent createLinkIntent(String type, int ownerId, int id) {
        return createWebViewIntent(null, "https://m.vk.ru/wall" + ownerId + ("post".equals(type) ? "_" + id : "?reply=" + id),
                true, false);
    }

    public static Intent createOpenLinkIntent(int type, String url, String title, int ownerId) {
        return createWebViewIntent(title, url, true, false);
    }

    public static Intent url(String url) {
        return createBrowserIntent(url);
    }

    public static Intent viewUrlIntent(String url) {
        return createBrowserIntent(url);
    }

    public static Intent getBrowserIntent(String title, String url, boolean hasOpenAction, boolean noLogin) {
        return createWebViewIntent(title, url, hasOpenAction, noLogin);
    }

    public static Intent createWebViewIntent(String title, String url, boolean hasOpenAction, boolean noLogin) {
        return new Intent(TheApp.getContext(), WebActivity.class).putExtra("arg.EXTRA_TITLE", title)
                .putExtra("arg.EXTRA_URL", url).putExtra("arg.EXTRA_HAS_OPEN_ACTION", hasOpenAction)
                .putExtra("arg.EXTRA_NO_LOGIN", noLogin);
    }

    public static Intent linkIntent(FragmentActivity activity, String title, String url, int color) {
        return createWebIntent(activity, title, url, color);
    }

    public static Intent getLinkIntent(FragmentActivity activity, String title, String url, int color) {
        return createWebIntent(activity, title, url, color);
    }

    /** An audio playlist link (owner, id, hash) opens in the web screen. */
    public static Intent link(int ownerId, String id, String hash, int color) {
        return createWebViewIntent(null, "https://m.vk.ru/music/playlist/" + ownerId + "_" + id + "_" + hash, true, false);
    }

    public static Intent gifts(int userId) {
        return createWebViewIntent(null, "https://m.vk.ru/gifts" + userId, true, false);
    }

    public static Intent createHelpIntent() {
        return createWebViewIntent(null, "https://m.vk.ru/support", true, false);
    }

    public static Intent getHelpIntent() {
        return createHelpIntent();
    }

    public static Intent getSupportIntent() {
        return createHelpIntent();
    }

    public static Intent createLicensesIntent() {
        return createWebViewIntent(null, "file:///android_asset/licenses.html", false, true);
    }

    public static Intent getEmailIntent(String email) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
    }

    public static Intent skypeCallIntent(String skype) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("skype:" + skype + "?call"));
    }

    /** Shares a text, a file or photos with another app. */
    public static Intent shareIntent(String text, Uri file, ArrayList<Uri> photos) {
        Intent intent = new Intent(photos != null && photos.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(file != null ? "*/*" : photos != null ? "image/*" : "text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (file != null) {
            intent.putExtra(Intent.EXTRA_STREAM, file);
        } else if (photos != null && photos.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, photos.get(0));
        } else if (photos != null) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);
        }
        return Intent.createChooser(intent, null);
    }

    /** Opens the app's page in the store, or in the browser without a store app. */
    public static void openInStore(FragmentActivity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (android.content.ActivityNotFoundException e) {
            activity.startActivity(createBrowserIntent("https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    public static void openAppInStore(FragmentActivity activity, String packageName) {
        openInStore(activity, packageName);
    }

    /** A catalog app: the installed app, else its store page. */
    public static void openCatalogApp(FragmentActivity activity, String packageName) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            activity.startActivity(launch);
        } else {
            openInStore(activity, packageName);
        }
    }

    public static void openPlayStore(FragmentActivity activity, String packageName) {
        openInStore(activity, packageName);
    }

    /** The rating asked for: this app's store page. */
    public static void rateApp(FragmentActivity activity, int button) {
        openInStore(activity, activity.getPackageName());
    }

    // ---- the chat's links (MessagesFragment)

    public static Intent forward(VKList<VKApiMessage> messages, ArrayList<AuthorHolder> authors) {
        return forwardIntent(messages, authors, null);
    }

    public static Intent errorMessage(String title, String message) {
        return createErrorIntent(title, message);
    }

    /** The app's page in the store, which a shared message carries. */
    public static String shareLink() {
        return "https://play.google.com/store/apps/details?id=" + TheApp.getContext().getPackageName();
    }

    public static Intent unlockFeature() {
        return screen("PremiumActivity");
    }

    /** The premium screen's bonus: a friend invited to the app through its page in the store. */
    public static Intent createBonusIntent() {
        return Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, shareLink()), null);
    }

    public static Intent profile(int profileId, String name, String photoUrl) {
        return profile(profileId).putExtra("extra.name", name).putExtra("extra.avatarUrl", photoUrl);
    }

    public static Intent ownerProfile(FragmentActivity activity, String ownerId, String name, boolean isGroup, int color) {
        int id = Math.abs(Integer.parseInt(ownerId));
        return profile(isGroup ? -id : id).putExtra("extra.name", name);
    }

    /** The photos sent in the conversation, in the gallery, which loads them by peer. */
    public static Intent chatAttachments(int peerId) {
        return screen("ChatAttachmentsActivity").putExtra("arg.peer_id", peerId);
    }

    public static Intent chatSettings(com.vk.sdk.api.model.conversation.VKApiConversation conversation) {
        return screen("EditChatActivity").putExtra("extra.EXTRA_CHAT_INFO", conversation);
    }

    public static Intent dialogAnalyzer(int peerId, AuthorHolder author) {
        return analyzerIntent(peerId, author);
    }

    /** A sent message in the editor, which sends it back changed (EditMessageFragment's arguments). */
    public static Intent editMessage(VKApiMessage message, int peerId, boolean isChat) {
        return new Intent(TheApp.getContext(), NewPostActivity.class).putExtra("arg.target_editable", message)
                .putExtra("arg.peer_id", peerId).putExtra("arg.is_chat", isChat ? 1 : 0);
    }

    public static Intent gifViewer(VKApiDocument document) {
        return gif(document);
    }

    public static Intent marketItem(VKApiMarket market) {
        return market(market);
    }

    public static Intent openLink(FragmentActivity activity, String title, String url, int color) {
        return getLinkIntent(activity, title, url, color);
    }

    public static Intent openUrl(String url, boolean inApp) {
        return viewUrlIntent(url);
    }

    public static Intent externalApp(String companyId, String appId, String title) {
        return screen("AppsActivity").putExtra("extra.APP_ID", appId).putExtra("extra.name", title);
    }
}
