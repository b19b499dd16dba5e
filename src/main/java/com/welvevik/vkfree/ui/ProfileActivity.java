/*
 * Shows one profile screen for the signed-in user, another user or a community, chosen from the
 * intent's profile id: zero or the current user's id means the own profile, and a negative id
 * means a community. A collapsing header with avatar, title, subtitle and tab bar is driven by
 * onHeaderScrolled, while tab clicks swap a single fragment slot between wall, info, photos and
 * topics. Server work starts through ApiRequests, and the id of each request is kept in a field.
 * showResult and onRequestFailed match a finished request's id against those fields to dismiss the
 * progress dialog, update state or reload. After each data load or tab change, updateTabState
 * recomputes the floating action button's action and display mode, and onCreateOptionsMenu
 * rebuilds the menu from the same loaded user or community.
 */
package com.welvevik.vkfree.ui;

import app.community.ProfileCommunityFragment;
import app.community.TopicsFragment;
import app.dialog.DialogListener;
import app.dialog.MessageDialog;
import app.newsfeed.TopicClickListener;
import app.ui.fragment.BaseFragment;
import app.ui.fragment.ItemChangeListener;
import app.ui.fragment.PhotoAlbumsFragment;
import app.ui.fragment.PhotoSourceDialog;
import app.ui.fragment.ProfileFragment;
import app.ui.fragment.WallFragment;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import api.ApiRequests;
import api.IntentFactory;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.crop.CropActivity;
import com.welvevik.vkfree.ui.view.HeaderHost;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKApiTopic;
import com.vk.sdk.api.model.VKApiUserFull;

import files.FileUtils;

import image.ImageLoadListener;

import net.ApiRequest;

import util.Analytics;
import util.AttachmentHelper;
import util.ClipboardUtils;
import util.ClipboardUtils2;
import util.DisplayUtils;
import util.HeaderScrollCallback;
import util.Logger;
import util.UserFormatter;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the profile, community, topic, album, header, dialog and item callbacks, so the
 * fragments and dialogs it hosts report loaded data, clicks and confirmations to the methods
 * below.
 */
public class ProfileActivity extends BaseDrawerActivity implements ProfileFragment.ProfileLoadListener, ProfileCommunityFragment.CommunityListener,
    TopicClickListener, PhotoAlbumsFragment.AlbumActionHandler, HeaderHost, HeaderScrollCallback, DialogListener,
    ItemChangeListener {
    /**
     * Becomes true on the first wall or profile result in showResult. Until then most menu items
     * for other people's pages stay hidden, and showResult treats the next result as the first
     * load.
     */
    private boolean isLoaded;
    private VKApiUserFull user;
    private VKApiCommunityFull community;
    /**
     * Profile id from the intent: 0 for the own profile, negative for a community. It is negated
     * wherever a positive group id is passed; for example, -42 gives joinGroup(42, ...) and a
     * topic intent with 42.
     */
    private int profileId2;
    /**
     * Group id from the intent. The group-ban menu item shows only when this is positive, the page
     * is another user's, and a user (not a community) is loaded.
     */
    private int adminGroupId = 0;
    private boolean isMyProfile;
    private boolean isCommunity;

    /**
     * Display mode chosen in updateTabState. 1 shows the FAB at once. 2 shows it animated only
     * after the header has scrolled. 0 keeps it hidden: immediately at the top, by fading once
     * scrolled. It is not reset on each call, so it keeps its last value when no branch sets it.
     */
    private int fabMode = 0;
    /**
     * Action picked in updateTabState and run by handleFabAction: 0 none, 1 new post, 2 chat, 3
     * add friend, 4 join group, 5 photos fragment action, 6 new topic. It is reset to 0 at the
     * start of every updateTabState call.
     */
    private int fabAction = 0;

    /**
     * Whether the toolbar message item should show. onCreateOptionsMenu reads it, and
     * onHeaderScrolled widens the title's right margin while it is true.
     */
    private boolean messageButtonVisible;

    /**
     * True when the avatar URL contains "deactivated", or when the user is banned or deleted. It
     * blocks avatar loading and stops updateTabState from choosing any FAB action.
     */
    private boolean isDeactivated;

    private View headerBar;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView onlineStatusView;
    private ImageView avatarView;
    private ImageView avatarHdView;
    private View headerShadowTop;
    private View headerShadowBottom;
    private View tabBar;
    private RadioGroup tabRadioGroup;
    private View topicsTab;
    private View tabBarShadow;
    private View fabPlaceholder;
    private View loadingView;
    private TextView badMessageView;

    /**
     * Height of the expanded header image area in pixels. It shrinks or grows by the tab bar
     * shadow height in onCreate and setTabBarShadowVisible, which changes the collapse range used
     * by onHeaderScrolled and getHeaderHeight.
     */
    private int headerImageHeight;
    /**
     * Collapsed header height: the action bar height plus topInset, computed in
     * updateHeaderLayout.
     */
    private int headerTotalHeight;
    /**
     * Header translation set in onHeaderScrolled to -dy, clamped at -(headerImageHeight -
     * headerTotalHeight). updateTabState treats 0 as the header being fully expanded at the top.
     */
    private int scrollOffset;
    /**
     * Top margin given to the toolbar. It is set to 0 in onCreate before updateHeaderLayout reads
     * it.
     */
    private int topInset;

    /**
     * These are static, so every instance of this activity shares them, and each call to
     * updateHeaderLayout overwrites them all. Base values give the expanded text positions;
     * offsets are added in proportion to the collapse fraction in onHeaderScrolled.
     */
    private static float headerTitleBaseX;
    private static float headerTitleBaseY;
    private static float headerSubtitleBaseX;
    private static float headerSubtitleBaseY;
    private static float headerTitleOffsetX;
    private static float headerTitleOffsetY;
    private static float headerSubtitleOffsetX;
    private static float headerSubtitleOffsetY;

    /**
     * Used only to measure font metrics for the header offsets. It must exist before
     * updateHeaderLayout runs.
     */
    private TextPaint headerTextPaint;

    /**
     * Ids of pending requests. showResult and onRequestFailed compare a finished request's id
     * against these to decide what to do. They are not saved with the instance state, so a result
     * arriving after recreation matches none of them.
     */
    private String profileRequestId;
    private String wallRequestId;
    private String profileLoadRequestId;
    private String photoUploadRequestId;
    private String leaveRequestId;
    private String favoriteRequestId;
    private String removeFriendRequestId;
    private String cancelFriendRequestId;
    private String acceptFriendRequestId;
    private String banRequestId;
    private String unbanRequestId;
    private String subscribeRequestId;
    private String friendRequestId;
    private String pageSubscribeRequestId;

    /**
     * The content URI that the camera writes into. It is saved in onSaveInstanceState so the
     * capture result (request 323) can still crop it after the activity is recreated.
     */
    private Uri cameraImageUri;
    /**
     * Filesystem path resolved from the cropped image URI in loadAvatarFromUri and handed to
     * ImagePreviewTask.
     */
    private String pickedImagePath;

    /**
     * Registered in the constructor because the Activity Result API requires registration before
     * the activity is created; a picked image arrives in onPhotoPicked, and a null URI means the
     * picker was dismissed.
     */
    private androidx.activity.result.ActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest> photoPickerLauncher;

    public ProfileActivity() {
        super();
        photoPickerLauncher = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(),
                this::onPhotoPicked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras decide the mode before super.onCreate, because getLayoutResId and
        // getSelectedNavItem read isMyProfile and must see it if the base class calls them during
        // creation. For example, id -42 gives a community page, and 0 gives the own profile.
        profileId2 = getIntent().getIntExtra("extra.profile_id", 0);
        adminGroupId = getIntent().getIntExtra("extra.admin_group_id", 0);
        isMyProfile = profileId2 == 0 || ApiRequests.getInstance().isCurrentUser(profileId2);
        isCommunity = profileId2 < 0;
        super.onCreate(savedInstanceState);
        // Nothing else is set up when ensureLoggedIn returns false.
        if (ensureLoggedIn()) {
            getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));
            // Created here, before updateHeaderLayout below, because that method measures text
            // with it.
            headerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            headerTextPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));

            Window window = getWindow();
            // Lets content draw beneath the status bar so the header image can reach the top edge
            // of the screen.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            if (shouldApplyTheme()) {
                themeManager.setStatusBarColor(getColorPrimaryDark());
            }

            // topInset must be set before updateHeaderLayout uses it for the toolbar margin and
            // the collapsed height.
            topInset = 0;
            headerImageHeight = getResources().getDimensionPixelSize(R.dimen.header_bar_image_height);
            // Fills the static title and subtitle offsets that are applied to the header views a
            // few lines below.
            updateHeaderLayout();
            String name;
            String avatarUrl;
            // For other pages, only a stub holding the id is built here; the load result fills it
            // later. Name and avatar come from the intent so the header is not empty in the
            // meantime.
            if (!isMyProfile) {
                if (isCommunity) {
                    community = new VKApiCommunityFull();
                    community.id = profileId2;
                } else {
                    user = new VKApiUserFull();
                    user.id = profileId2;
                }
                name = getIntent().getStringExtra("extra.name");
                avatarUrl = getIntent().getStringExtra("extra.avatarUrl");
            } else {
                // The own profile uses the cached current user; if there is none, the screen
                // closes before any view is wired.
                user = ApiRequests.getInstance().getCurrentUser();
                if (user == null) {
                    finish();
                    return;
                }
                name = null;
                // The name is built only when a first name is cached; otherwise the title stays
                // null until updateUserHeader sets the full name below.
                if (user.first_name != null) {
                    name = user.first_name + " " + user.last_name;
                }
                avatarUrl = null;
                VKApiPhoto photoAvatar = user.photo_avatar;
                if (photoAvatar != null) {
                    // Prefers the "x" size of the avatar photo and falls back to photo_200 when
                    // there is no avatar photo or no URL of that size.
                    avatarUrl = photoAvatar.src.getByType('x');
                }
                if (avatarUrl == null) {
                    avatarUrl = user.photo_200;
                }
            }

            // Hidden until updateTabState picks an action; every click goes through
            // handleFabAction, so the action in effect is decided at click time.
            fab.setVisibility(View.GONE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleFabAction();
                }
            });

            headerBar = findViewById(R.id.header_bar);
            titleView = (TextView) headerBar.findViewById(R.id.header_title);
            subtitleView = (TextView) headerBar.findViewById(R.id.header_subtitle);
            onlineStatusView = (ImageView) headerBar.findViewById(R.id.online_status);
            avatarView = (ImageView) headerBar.findViewById(R.id.header_image);
            avatarHdView = (ImageView) headerBar.findViewById(R.id.header_image_hd);
            // Tapping the HD avatar opens the avatar photo in the viewer. For a user, it opens
            // inside an album object built around user.id; for a community, it opens on its own.
            // Nothing happens while neither has a photo_avatar.
            avatarHdView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user != null && user.photo_avatar != null) {
                        VKApiPhotoAlbum album = new VKApiPhotoAlbum(-6, user.id, 1);
                        startActivity(IntentFactory.createPhotoViewerIntent(null, album, user.photo_avatar, 0));
                    } else if (community != null && community.photo_avatar != null) {
                        startActivity(IntentFactory.createPhotoViewerIntent(null, null, community.photo_avatar, 0));
                    }
                }
            });

            headerShadowTop = headerBar.findViewById(R.id.header_shadow_top);
            headerShadowBottom = headerBar.findViewById(R.id.header_shadow_bottom);

            // Starts the title at its expanded position. The pivot at the top-left corner keeps
            // the text anchored there while onHeaderScrolled scales it down.
            titleView.setTranslationX(headerTitleBaseX);
            titleView.setTranslationY(headerTitleBaseY);
            titleView.setPivotX(0.0f);
            titleView.setPivotY(0.0f);

            subtitleView.setTranslationX(headerSubtitleBaseX);
            subtitleView.setTranslationY(headerSubtitleBaseY);

            // The online status icon starts at the subtitle's position and moves with it in
            // onHeaderScrolled.
            onlineStatusView.setTranslationX(headerSubtitleBaseX);
            onlineStatusView.setTranslationY(headerSubtitleBaseY);

            tabBar = findViewById(R.id.tab_bar);
            tabRadioGroup = (RadioGroup) tabBar.findViewById(R.id.tab_bar_radio);
            // One listener serves all four tabs, and each tab replaces the content fragment. On
            // narrow layouts, setTabBarShadowVisible(false) is called first, which shows the
            // shadow under the tab bar and adds its height to the header.
            View.OnClickListener tabsListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TheApp.isWideLayout()) {
                        setTabBarShadowVisible(false);
                    }

                    int id = v.getId();
                    switch (id) {

                        case R.id.profile_header_tab_info: {
                            showProfileFragment(false);
                            break;
                        }

                        case R.id.profile_header_tab_wall: {
                            showWallFragment();
                            break;
                        }

                        case R.id.profile_header_tab_topics: {
                            showTopicsFragment();
                            break;
                        }

                        case R.id.profile_header_tab_photos: {
                            showPhotosFragment();
                            break;
                        }
                    }
                }
            };

            View btn = tabBar.findViewById(R.id.profile_header_tab_info);
            btn.setOnClickListener(tabsListener);

            btn = tabBar.findViewById(R.id.profile_header_tab_photos);
            btn.setOnClickListener(tabsListener);

            btn = tabBar.findViewById(R.id.profile_header_tab_wall);
            btn.setOnClickListener(tabsListener);

            btn = tabBar.findViewById(R.id.profile_header_tab_topics);
            // Kept in a field so the topics tab can be hidden for users and, through
            // updateTabState, shown only to community members.
            topicsTab = btn;
            btn.setOnClickListener(tabsListener);

            tabBarShadow = findViewById(R.id.tab_bar_shadow);

            fabPlaceholder = findViewById(R.id.fabbutton_placeholder);

            loadingView = findViewById(R.id.profile_loading);
            badMessageView = (TextView) findViewById(R.id.profile_bad);

            // The avatar URL from the intent or cache doubles as the deactivation check, so a
            // deactivated page never tries to load its image.
            isDeactivated = isDeactivatedStatus(avatarUrl);
            if (isDeactivated) {
                avatarView.setImageResource(R.drawable.ic_deactivated);
            } else {
                getImageLoader().loadImage(avatarUrl, avatarView, 0);
            }
            titleView.setText(name);

            // The own profile shows cached data at once and opens the wall on a fresh start. It
            // then refreshes the user in the background through profileLoadRequestId, whose
            // failure is ignored.
            if (isMyProfile) {
                updateUserHeader();
                updateTabs();
                if (savedInstanceState == null) {
                    tabRadioGroup.check(R.id.profile_header_tab_wall);
                    showWallFragment();
                }

                profileLoadRequestId = ApiRequests.getUserById(String.valueOf(user.id), false, commandReceiver);
            } else {
                // Other pages load from the server on a fresh start. After recreation, the user or
                // community saved in onSaveInstanceState is reused without a request; isReload is
                // false, so only the tab bar is revealed.
                if (savedInstanceState == null) {
                    loadProfileData();
                } else {
                    if (isCommunity) {
                        community = savedInstanceState.getParcelable("mCommunity");
                        setCommunityData(community, false);
                    } else {
                        user = savedInstanceState.getParcelable("mProfile");
                        setUserData(user, false);
                    }
                }
            }

            // Wide layouts have no tab bar, so the shadow height is taken off the header height
            // here, after the header layout above has been computed.
            if (TheApp.isWideLayout()) {
                tabBar.setVisibility(View.GONE);
                tabBarShadow.setVisibility(View.GONE);
                headerImageHeight -= TheApp.getContext().getResources().getDimensionPixelSize(R.dimen.tab_bar_shadow_height);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Other people's and community pages get a close toolbar. The title is cleared because the
        // header shows the name instead.
        if (!isMyProfile) {
            setupCloseToolbar();
        }
        setTitle(null);
    }

    @Override
    protected void refreshProfileData() {
        // Reloads the current user with the second flag set. showResult matches profileRequestId,
        // reselects the wall, dismisses this dialog and notifies the app that the profile changed.
        super.refreshProfileData();

        showDefaultProgressDialog();
        profileRequestId = ApiRequests.getUserById(ApiRequests.getInstance().getCurrentUserId(), true, commandReceiver);
    }

    @Override
    protected int getLayoutResId() {
        // The own profile has its own layout; every other page, users and communities alike, uses
        // activity_profile.
        if (isMyProfile) {
            return R.layout.activity_my_profile;
        }
        return R.layout.activity_profile;
    }

    protected boolean hasAppBar() {
        return false;
    }

    @Override
    protected int getSelectedNavItem() {
        if (isMyProfile) {
            return 0;
        }
        return -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Request ids are not saved, so no result could match a progress dialog that was restored
        // with the fragments; it is dismissed here instead.
        cameraImageUri = savedInstanceState.getParcelable("mCameraImageUri");
        dismissProgressDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both values are written even when null; onCreate reads back only the one that matches
        // isCommunity.
        outState.putParcelable("mCommunity", community);
        outState.putParcelable("mProfile", user);
        outState.putParcelable("mCameraImageUri", cameraImageUri);
    }

    /**
     * Stores a loaded user and picks what to show. Banned or deleted users get an error message
     * and the tab bar stays hidden; isReload true selects the wall tab; otherwise, narrow layouts
     * just reveal the tab bar. A null user is ignored entirely.
     */
    private void setUserData(VKApiUserFull u, boolean isReload) {
        if (u != null) {
            user = u;
            if (user.is_banned) {
                showErrorMessage(R.string.label_profile_user_banned_message);
            } else if (user.is_deleted) {
                showErrorMessage(R.string.label_profile_user_deleted_message);
            } else if (isReload) {
                selectWallTab();
            } else if (!TheApp.isWideLayout()) {
                tabBar.setVisibility(View.VISIBLE);
            }
            // Refreshes the header, tabs, menu and avatar from the new user, for every non-null
            // user, including banned ones.
            onProfileLoaded(user);

            // On wide layouts the wall sits next to the profile, so the fragment already shown
            // gets the new user directly instead of being replaced.
            if (TheApp.isWideLayout()) {
                Fragment f = getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_WALL");
                if (f != null) {
                    ((WallFragment) f).updateUser(user);
                }
            }
        }
    }

    /**
     * Community version of setUserData. It recomputes deactivation, shows a deactivated, banned or
     * private-community message, or selects the wall or reveals the tabs, then refreshes the menu,
     * header, tabs and avatar. A null community is ignored.
     */
    private void setCommunityData(VKApiCommunityFull c, boolean isReload) {
        if (c != null) {
            community = c;

            // Deactivation is read from the photo_200 URL. Type 0 gets the community message;
            // every other type gets the page message.
            isDeactivated = isDeactivatedStatus(community.photo_200);
            if (isDeactivated) {
                showErrorMessage(community.type == 0 ? R.string.label_profile_community_deactivated_message : R.string.label_profile_page_deactivated_message);
            } else {

                // A ban record with endDate 0 shows the banned message. A community with is_closed
                // 2 shows the private message to non-members; neither case reveals the tab bar.
                if (community.banInfo != null && community.banInfo.endDate == 0) {
                    showErrorMessage(R.string.label_you_was_banned_from_this_community);
                } else if (community.is_closed == 2 && !community.is_member) {
                    showErrorMessage(R.string.label_private_community_message);
                } else if (isReload) {
                    selectWallTab();
                } else if (!TheApp.isWideLayout()) {
                    tabBar.setVisibility(View.VISIBLE);
                }
            }

            // Menu items depend on membership, admin level and favourite state, so the menu is
            // rebuilt after every community load.
            androidx.core.app.ActivityCompat.invalidateOptionsMenu(this);

            onCommunityLoaded(community);

            if (TheApp.isWideLayout()) {
                Fragment f = getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_WALL");
                if (f != null) {
                    ((WallFragment) f).updateCommunity(community);
                }
            }
        }
    }

    /**
     * For example, a community's wall gets COMMUNITY_WALL, the own profile's wall MY_WALL, and
     * another user's wall USER_WALL. The community check comes first.
     */
    private String getFragmentTag(String name) {
        return (isCommunity ? "COMMUNITY_" : isMyProfile ? "MY_" : "USER_") + name;
    }

    @Override
    protected void showDefaultProgressDialog() {
        // The tag lookup keeps a single progress dialog even when several requests start in a row.
        // Because it is not cancelable, it stays until dismissProgressDialog is called.
        if (getSupportFragmentManager().findFragmentByTag("tag.DIALOG_PROGRESS") == null) {
            androidx.fragment.app.DialogFragment dialog = MessageDialog.newInstance(6009, 1, null, TheApp
                .getContext().getString(R.string.label_loading));
            dialog.setCancelable(false);
            showDialog(dialog, "tag.DIALOG_PROGRESS");
        }
    }

    @Override
    protected void dismissProgressDialog() {
        Fragment progress = getSupportFragmentManager().findFragmentByTag("tag.DIALOG_PROGRESS");
        if (progress != null) {
            // Any exception from dismiss, such as one raised after the state has been saved, is
            // swallowed.
            try {
                ((androidx.fragment.app.DialogFragment) progress).dismiss();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu show or hide the message item from the new
     * value.
     */
    private void setMessageButtonVisible(boolean visible) {
        messageButtonVisible = visible;

        androidx.core.app.ActivityCompat.invalidateOptionsMenu(this);
    }

    /**
     * Writes the name and status into the header. Banned or deleted users are marked deactivated
     * and lose the tab bar; otherwise the subtitle shows online, or the time since last seen. On
     * wide layouts only, the age is added when it is known.
     */
    private void updateUserHeader() {
        titleView.setText(UserFormatter.getFullName(user));
        isDeactivated = false;

        Pair<?, Integer> details = null;
        if (TheApp.isWideLayout()) {
            details = UserFormatter.getAgeInfo(user);
        }

        if (user.is_banned) {
            isDeactivated = true;
            subtitleView.setText(R.string.label_profile_banned);
            tabBar.setVisibility(View.GONE);
        } else if (user.is_deleted) {
            isDeactivated = true;
            subtitleView.setText(R.string.label_profile_deleted);
            avatarView.setImageResource(R.drawable.ic_deactivated);
            tabBar.setVisibility(View.GONE);
        } else if (user.online) {
            // details.second is the age; a value of 0 or less means unknown, so the plain online
            // text is used.
            if (details != null && details.second > 0) {
                subtitleView.setText(TheApp.getContext().getString(R.string.label_profile_online_age, details.second));
            } else {
                subtitleView.setText(R.string.label_profile_online);
            }
        } else {
            // last_seen is in seconds, hence the factor of 1000. For example, a diff of 5,400,000
            // ms is under a day but over an hour, so hours = 1; 90,000,000 ms gives days = 1;
            // 30,000 ms gives minutes = 0.
            long diff = System.currentTimeMillis() - (user.last_seen * 1000L);
            String ago;
            if (diff < 86400000L) {
                if (diff < 3600000L) {
                    int minutes = (int) (diff / 60000L);
                    ago = getResources().getQuantityString(R.plurals.plural_minutes_ago, minutes, minutes);
                } else {
                    int hours = (int) (diff / 3600000L);
                    ago = getResources().getQuantityString(R.plurals.plural_hours_ago, hours, hours);
                }
            } else {
                int days = (int) (diff / 86400000L);
                ago = getResources().getQuantityString(R.plurals.plural_days_ago, days, days);
            }

            if (details != null && details.second > 0) {
                subtitleView
                    .setText(TheApp.getContext().getString(R.string.label_profile_last_online_age, details.second, ago));
            } else {
                subtitleView.setText(TheApp.getContext().getString(R.string.label_profile_last_online, ago));
            }
        }

        // The status icon is tinted white so it shows on top of the header image.
        if (onlineStatusView != null) {
            onlineStatusView.setImageResource(UserFormatter.getOnlineStatusIcon(user));
            onlineStatusView.setColorFilter(TheApp.getContext().getResources().getColor(R.color.white),
                PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Non-members of a community with is_closed 2 see no subtitle. Otherwise, the subtitle shows
     * the member count and a state label with a community icon, or the banned label without an
     * icon when the community is deactivated.
     */
    private void updateCommunityHeader() {
        titleView.setText(community.name);

        if (community.is_closed == 2 && !community.is_member) {
            subtitleView.setVisibility(View.GONE);
        } else {
            int compoundIcon = 0;
            if (isDeactivated) {
                avatarView.setImageResource(R.drawable.ic_deactivated);
                subtitleView.setText(R.string.label_profile_banned);
            } else {
                StringBuilder title = new StringBuilder();
                // Counts of 100,000 and up are shortened with integer division: 250,000 gives
                // label_kilo_count with 250, and 123,456 gives 123. A count of 99,999 is shown in
                // full.
                if (community.members_count >= 100000) {
                    title.append(
                        TheApp.getContext().getString(R.string.label_kilo_count, community.members_count / 1000));
                } else {
                    title.append(community.members_count);
                }
                title.append("  ");
                compoundIcon = R.drawable.ic_community_svg;

                // When a ban record is present, the blocked label replaces any membership label.
                if (community.banInfo != null) {
                    title.append(getString(R.string.label_you_are_blocked));
                } else {
                    // Type 1 uses the page labels, type 0 the group labels (closed when is_closed
                    // > 0), and type 2 the event label. Any other type adds nothing after the
                    // count.
                    switch (community.type) {
                        case 1:
                            if (community.is_member) {
                                title.append(getString(R.string.label_profile_you_are_subscribed_to_page));
                            } else {
                                title.append(getString(R.string.label_profile_public_page));
                            }
                            break;

                        case 0:
                            if (community.is_member) {
                                title.append(getString(R.string.label_profile_you_are_group_member));
                            } else if (community.is_closed > 0) {
                                title.append(getString(R.string.label_profile_closed_group));
                            } else {
                                title.append(getString(R.string.label_profile_open_group));
                            }
                            break;

                        case 2:
                            title.append(getString(R.string.label_profile_event));
                            break;
                    }
                }
                subtitleView.setText(title.toString());
            }

            // An icon of 0 removes the drawable, as in the deactivated case above.
            subtitleView.setCompoundDrawablesWithIntrinsicBounds(compoundIcon, 0, 0, 0);
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For example, a URL containing "deactivated" yields true, and a null value yields false.
     */
    private static boolean isDeactivatedStatus(String status) {
        return status != null && status.contains("deactivated");
    }

    /**
     * Switches to the wall through runOnUiThread, which runs at once when already on the UI
     * thread. Nothing happens once the activity is finishing.
     */
    private void selectWallTab() {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tabRadioGroup.check(R.id.profile_header_tab_wall);
                    if (!TheApp.isWideLayout()) {
                        tabBar.setVisibility(View.VISIBLE);
                    }
                    showWallFragment();
                }
            });
        }
    }

    /**
     * Shows the message in place of the content. Callers on these paths leave the tab bar hidden.
     */
    protected void showErrorMessage(int message) {
        badMessageView.setText(message);
        badMessageView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs the action that updateTabState chose last. Actions 3 and 4 clear themselves and hide
     * the FAB so the request is sent only once; their results reload the profile in showResult.
     */
    private void handleFabAction() {
        switch (fabAction) {
            case 1: {
                if (community == null) {
                    // The analytics event is logged only when no community is loaded, that is, for
                    // user walls.
                    Analytics.logEvent("post_profile");
                }

                openProfileEditor();
                // The custom enter animation is applied right after the editor is started, so it
                // replaces the default transition.
                overridePendingTransition(R.anim.fab_enter, 0);
                break;
            }

            case 2: {
                startActivity(IntentFactory.createUserChatIntent(user));
                break;
            }

            case 3: {
                showDefaultProgressDialog();
                friendRequestId = ApiRequests.addFriend(profileId2, null, commandReceiver);
                fab.setVisibility(View.GONE);
                fabAction = 0;
                break;
            }

            case 4: {
                showDefaultProgressDialog();
                // joinGroup takes a positive group id, so the negative profileId2 is negated.
                pageSubscribeRequestId = ApiRequests.joinGroup(-profileId2, true, commandReceiver);
                fab.setVisibility(View.GONE);
                fabAction = 0;
                break;
            }

            case 5: {
                Fragment f = getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_PHOTOS");
                if (f != null) {
                    ((PhotoAlbumsFragment) f).onPlaybackStarted();
                }
                break;
            }

            case 6: {
                // Request 400: on success, onActivityResult reloads the topics fragment if it is
                // present.
                startActivityForResult(IntentFactory.createNewTopicIntent(profileId2, community, true), 400);
                overridePendingTransition(R.anim.fab_enter, 0);
                break;
            }
        }
    }

    /**
     * Same request as FAB action 3, but the FAB is left unchanged.
     */
    public void addToFriends() {
        showDefaultProgressDialog();
        friendRequestId = ApiRequests.addFriend(profileId2, null, commandReceiver);
    }

    public void openProfileEditor() {
        // Request 326: on success, onActivityResult switches to the wall tab.
        startActivityForResult(IntentFactory.createNewPostIntent(profileId2, community), 326);
    }

    /**
     * Returns without doing anything when no user is loaded. The confirmation arrives in onConfirm
     * as code 10001.
     */
    private void showBanUserDialog() {
        if (user == null) {
            return;
        }

        androidx.fragment.app.DialogFragment f =
            MessageDialog.newInstanceFull(10001, 0,
                TheApp.getContext().getString(R.string.label_warning),
                TheApp.getContext().getString(R.string.label_ban_user_warning),
                TheApp.getContext().getString(R.string.label_yes), true, null, 0,
                TheApp.getContext().getString(R.string.label_no));
        f.setCancelable(true);
        showDialog(f, "tag.DIALOG_BAN_USER");
    }

    /**
     * Confirmation arrives in onConfirm as code 10002, which calls deleteFriend.
     */
    private void showRemoveFriendDialog() {
        if (user == null) {
            return;
        }

        androidx.fragment.app.DialogFragment f = MessageDialog.newInstanceFull(10002,
            0,
            TheApp.getContext().getString(R.string.label_warning),
            TheApp.getContext().getString(R.string.label_remove_from_friends_warning),
            TheApp.getContext().getString(R.string.label_yes), true, null, 0,
            TheApp.getContext().getString(R.string.label_no));
        f.setCancelable(true);
        showDialog(f, "tag.DIALOG_REMOVE_FRIEND");
    }

    /**
     * Confirmation arrives in onConfirm as code 10003, which calls leaveGroup.
     */
    private void showLeaveCommunityDialog() {
        androidx.fragment.app.DialogFragment f =
            MessageDialog.newInstanceFull(10003, 0,
                TheApp.getContext().getString(R.string.label_warning),
                TheApp.getContext().getString(R.string.label_leave_community_warning),
                TheApp.getContext().getString(R.string.label_yes), true, null, 0,
                TheApp.getContext().getString(R.string.label_no));
        f.setCancelable(true);
        showDialog(f, "tag.DIALOG_LEAVE_COMMUNITY");
    }

    public void requestMembershipAction() {
        showDefaultProgressDialog();
        pageSubscribeRequestId = ApiRequests.joinGroup(-profileId2, true, commandReceiver);
    }

    /**
     * Uses the same tag as the unsubscribe dialog; code 10005 is handled in onConfirm by
     * leaveGroup, like 10003 and 10004.
     */
    private void showCancelMembershipDialog() {
        androidx.fragment.app.DialogFragment f =
            MessageDialog.newInstanceFull(10005, 0,
                TheApp.getContext().getString(R.string.label_warning),
                TheApp.getContext().getString(R.string.label_cancel_membership_request_warning),
                TheApp.getContext().getString(R.string.label_yes), true, null, 0,
                TheApp.getContext().getString(R.string.label_no));
        f.setCancelable(true);
        showDialog(f, "tag.DIALOG_UNSUBSCRIBE_PAGE");
    }

    /**
     * Confirmation arrives as code 10004 and leaves the community through leaveGroup.
     */
    private void showUnsubscribeDialog() {
        androidx.fragment.app.DialogFragment f =
            MessageDialog.newInstanceFull(10004, 0,
                TheApp.getContext().getString(R.string.label_warning),
                TheApp.getContext().getString(R.string.label_unsubscribe_page_warning),
                TheApp.getContext().getString(R.string.label_yes), true, null, 0,
                TheApp.getContext().getString(R.string.label_no));
        f.setCancelable(true);
        showDialog(f, "tag.DIALOG_UNSUBSCRIBE_PAGE");
    }

    /**
     * Returns the wall fragment if one is currently attached under its tag, and null otherwise.
     */
    @Override
    protected BaseFragment createContentHandler() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_WALL");
        if (f != null && f instanceof WallFragment) {
            return (WallFragment) f;
        }
        return null;
    }

    /**
     * Always shows the loading view.
     */
    private void loadProfileData() {
        loadWallData(true);
    }

    /**
     * With progress, the tab bar is hidden and the loading view shown until showResult or
     * onRequestFailed hides it. Communities and other users go through wallRequestId; the own
     * profile goes through profileLoadRequestId, whose result and failure never touch the loading
     * view.
     */
    public void loadWallData(boolean showProgress) {
        if (showProgress) {
            tabBar.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        if (isCommunity) {
            wallRequestId = ApiRequests.getCommunityById(community.id, commandReceiver);
        } else {
            if (isMyProfile) {
                profileLoadRequestId = ApiRequests.getUserById(String.valueOf(user.id), false, commandReceiver);
            } else {
                wallRequestId = ApiRequests.getUserProfile(user.id, commandReceiver);
            }
        }
    }

    /**
     * Fallback order: the avatar photo in size "x", then the photo in size "q", then photo_200,
     * then photo_200_orig. When all are missing, a null URL is passed on.
     */
    private void loadUserAvatar() {
        if (isDeactivated) {
            avatarView.setImageResource(R.drawable.ic_deactivated);
        } else {
            String url = null;
            VKApiPhoto photoAvatar = user.photo_avatar;
            if (photoAvatar != null) {
                url = photoAvatar.src.getByType('x');
            }

            if (url == null && user.photo != null) {
                url = user.photo.getByType('q');
            }

            if (url == null) {
                url = user.photo_200;
            }

            if (url == null) {
                url = user.photo_200_orig;
            }

            getImageLoader().loadImageWithListener(url, avatarHdView, R.color.transparent, imageLoadCallback);
        }
    }

    /**
     * Deactivated communities keep their current avatar. The fallback asks for a larger variant of
     * photo_200: a URL ending in _200.gif is changed to end in _400.gif.
     */
    private void loadCommunityAvatar() {
        if (!isDeactivated) {
            String url = null;
            VKApiPhoto photoAvatar = community.photo_avatar;
            if (photoAvatar != null) {
                url = photoAvatar.src.getByType('x');
            }

            if (url == null) {
                url = community.photo_200;
                if (url != null && url.endsWith("_200.gif")) {
                    url = url.replace("_200.gif", "_400.gif");
                }
            }
            getImageLoader().loadImageWithListener(url, avatarHdView, R.color.transparent, imageLoadCallback);
        }
    }

    // hides the low-resolution avatar once the HD image is shown
    private ImageLoadListener imageLoadCallback = new ImageLoadListener() {

        @Override
        public void onLoadFailed(Object model, Exception ex) {
        }

        @Override
        public void onLoadComplete(Object model, Drawable result) {
            // A failed or empty load keeps the low-resolution avatar visible.
            if (result == null) {
                return;
            }

            // The 500 ms delay lets the HD image be drawn before the lower one is cleared and
            // removed from the layout.
            avatarView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    avatarView.setImageDrawable(null);
                    avatarView.setVisibility(View.GONE);
                }
            }, 500);
        }
    };

    /**
     * Opens the community chat when a community is loaded, and the user chat otherwise.
     */
    public void openMessages() {
        if (community != null) {
            startActivity(IntentFactory.createCommunityChatIntent(community));
        } else {
            startActivity(IntentFactory.createUserChatIntent(user));
        }
    }

    /**
     * Recomputes the header offsets for the new dimensions, sets the base class's fabState to -1,
     * and reapplies the FAB state as if the header had scrolled.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateHeaderLayout();
        fabState = -1;
        updateTabState(true);
    }

    @Override
    public void onHeaderScrolled(int dy, int scrolledDistance) {
        // scrollSpace is how far the header can collapse. For example, with a 600 px image and a
        // 200 px collapsed bar, it is 400. dy 100 gives scrollOffset -100, overPushFraction 0.25
        // and opaqueFraction 0.75; dy 500 is clamped to -400, giving fraction 1 and opacity 0.
        int scrollSpace = headerImageHeight - headerTotalHeight;
        if (dy <= scrollSpace) {
            scrollOffset = -dy;
        } else {
            scrollOffset = -scrollSpace;
        }

        float overPushFraction = -scrollOffset / (float) scrollSpace;
        float opaqueFraction = 1.0f - overPushFraction;
        // The FAB choice depends on scrollOffset, so it is recomputed on every scroll.
        updateTabState(true);

        avatarView.setAlpha(opaqueFraction);
        // The images move down by half the offset while the whole header bar moves up by the full
        // offset, so they scroll at half speed: an offset of -100 nets -50.
        avatarView.setTranslationY(-scrollOffset * 0.5f);
        avatarHdView.setAlpha(opaqueFraction);
        avatarHdView.setTranslationY(-scrollOffset * 0.5f);

        headerShadowTop.setTranslationY(-scrollOffset * 0.45f);
        headerShadowTop.setAlpha(opaqueFraction);
        headerShadowBottom.setAlpha(opaqueFraction);

        // The title shrinks to 80% when fully collapsed; a fraction of 0.25 gives a scale of 0.95.
        float newScale = 1.0f - 0.2f * overPushFraction;
        titleView.setScaleX(newScale);
        titleView.setScaleY(newScale);
        titleView.setTranslationX(headerTitleBaseX + headerTitleOffsetX * overPushFraction);
        // Subtracting scrollOffset cancels the header bar's own translation, so the text keeps its
        // place on screen while sliding only by the computed offset.
        titleView.setTranslationY(headerTitleBaseY + headerTitleOffsetY * overPushFraction - scrollOffset);

        // While the message item is visible, the fully collapsed title gets extra right margin for
        // it. Layout params are reassigned only when the margin changes, which avoids a relayout
        // on every scroll step.
        if (messageButtonVisible) {
            int margin = TheApp.getContext().getResources().getDimensionPixelSize(R.dimen.profile_header_text_margin_right);
            int marginMessage = TheApp.getContext().getResources().getDimensionPixelSize(R.dimen.profile_header_text_margin_right_message);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();

            if (opaqueFraction == 0) {
                margin += marginMessage;
            }

            if (margin != lp.rightMargin) {
                lp.rightMargin = margin;
                titleView.setLayoutParams(lp);
            }
        }

        subtitleView.setAlpha(opaqueFraction);
        subtitleView.setTranslationX(headerSubtitleBaseX + headerSubtitleOffsetX * overPushFraction);
        subtitleView.setTranslationY(headerSubtitleBaseY + headerSubtitleOffsetY * overPushFraction - scrollOffset);

        // The icon is 0.3 more transparent than the subtitle at every scroll position.
        onlineStatusView.setAlpha(opaqueFraction - 0.3f);
        onlineStatusView.setTranslationX(headerSubtitleBaseX + headerSubtitleOffsetX * overPushFraction);
        onlineStatusView.setTranslationY(headerSubtitleBaseY + headerSubtitleOffsetY * overPushFraction - scrollOffset);

        // The header bar and tab bar move up by the full offset together.
        headerBar.setTranslationY(scrollOffset);

        tabBar.setTranslationY(scrollOffset);
        tabBarShadow.setTranslationY(scrollOffset);
    }

    /**
     * Update without a scroll. At the top, only mode 1 shows the FAB, and the other modes hide it
     * without animation.
     */
    private void updateTabs() {
        updateTabState(false);
    }

    /**
     * Recomputes fabAction and fabMode from the page kind, the checked tab, membership or
     * friendship state, and the scroll position, then shows or hides the FAB and sets its icon.
     * offsetChanged true, used for scrolls and configuration changes, allows an animated hide at
     * the top.
     */
    private void updateTabState(final boolean offsetChanged) {
        // Because of this reset, any path that sets no action leaves the FAB without an action,
        // and it is faded out below.
        fabAction = 0;

        // The topics tab is shown only to members; user pages leave it as it is.
        if (isCommunity) {
            if (community.is_member) {
                topicsTab.setVisibility(View.VISIBLE);
            } else {
                topicsTab.setVisibility(View.GONE);
            }
        }

        // Deactivated pages get no action at all.
        if (!isDeactivated) {
            if (isCommunity) {
                switch (tabRadioGroup.getCheckedRadioButtonId()) {
                    case R.id.profile_header_tab_info:
                    case R.id.profile_header_tab_photos: {
                        // Non-members who may join get the join action: no pending request,
                        // is_closed below 2, and no ban. Members who are admins and can create
                        // albums get the photos action, but only on the photos tab.
                        if (!community.is_member) {
                            if (!community.is_request && community.is_closed < 2
                                && community.banInfo == null) {
                                fabAction = 4;
                                fabMode = 0;
                            }
                        } else {
                            if (tabRadioGroup.getCheckedRadioButtonId() == R.id.profile_header_tab_photos
                                && community.is_admin && community.can_create_album) {
                                fabAction = 5;
                                fabMode = 1;
                            }
                        }
                        break;
                    }

                    // Any viewer allowed to create topics gets the new topic action in mode 1, so
                    // the FAB shows at once.
                    case R.id.profile_header_tab_topics: {
                        if (community.can_create_topic) {
                            fabAction = 6;
                            fabMode = 1;
                        }
                        break;
                    }

                    case R.id.profile_header_tab_wall: {
                        // Members, and everyone on wide layouts, get the new post action when
                        // posting and seeing all posts are both allowed. Other viewers get join at
                        // the top when joining is possible, and post otherwise; mode 2 then keeps
                        // the FAB for scrolling only if they can post.
                        if (community.is_member || TheApp.isWideLayout()) {
                            if (community.can_post && community.can_see_all_posts) {
                                fabAction = 1;
                                fabMode = 1;
                            }
                        } else {
                            if (scrollOffset == 0 && !community.is_request
                                && community.is_closed < 2
                                && community.banInfo == null) {
                                fabAction = 4;
                            } else {
                                if (community.can_post) {
                                    fabAction = 1;
                                }
                            }

                            if (community.can_post) {
                                fabMode = 2;
                            } else {
                                fabMode = 0;
                            }
                        }
                        break;
                    }
                }
            } else {
                // Own profile: new post on the wall and the photos action on the photos tab, both
                // shown at once. The info tab leaves no action.
                if (isMyProfile) {
                    switch (tabRadioGroup.getCheckedRadioButtonId()) {
                        case R.id.profile_header_tab_wall:
                            fabAction = 1;
                            fabMode = 1;
                            break;

                        case R.id.profile_header_tab_photos:
                            fabAction = 5;
                            fabMode = 1;
                            break;
                    }
                } else {
                    switch (tabRadioGroup.getCheckedRadioButtonId()) {
                        case R.id.profile_header_tab_info:
                        case R.id.profile_header_tab_photos: {
                            // A friendship status of 0 or 2 without a blacklist gives the
                            // add-friend action. The toolbar message item follows
                            // can_write_private_message.
                            if (!user.blacklisted_by_me
                                && (user.friendshipStatus == 0
                                || user.friendshipStatus == 2)) {
                                fabAction = 3;
                                fabMode = 0;
                                setMessageButtonVisible(user.can_write_private_message);
                            } else {
                                // Users who cannot be added get the chat action in mode 0, so the
                                // FAB stays hidden, and the toolbar message item appears only
                                // after scrolling.
                                if (user.can_write_private_message) {
                                    fabAction = 2;
                                    fabMode = 0;
                                    setMessageButtonVisible(scrollOffset != 0);
                                } else {
                                    setMessageButtonVisible(false);
                                }
                            }
                            break;
                        }

                        case R.id.profile_header_tab_wall: {
                            // For example, a status-0 user on a narrow layout at scrollOffset 0
                            // gets add-friend with mode 2, so nothing shows at the top. After
                            // scrolling, the next call picks post if can_post is set and shows it
                            // animated.
                            if (!user.blacklisted_by_me
                                && (user.friendshipStatus == 0
                                || user.friendshipStatus == 2)) {
                                if (scrollOffset == 0 && !TheApp.isWideLayout()) {
                                    fabAction = 3;
                                } else {
                                    if (user.can_post) {
                                        fabAction = 1;
                                    }
                                }
                                if (TheApp.isWideLayout()) {
                                    fabMode = 1;
                                } else {
                                    if (user.can_post) {
                                        fabMode = 2;
                                    } else {
                                        fabMode = 0;
                                    }

                                    setMessageButtonVisible(user.can_write_private_message);
                                }
                            } else {
                                // Users who cannot be added get chat at the top on narrow layouts
                                // and post otherwise. When they can only post, mode 1 shows the
                                // FAB at once; when neither is allowed, fabMode keeps its previous
                                // value.
                                if (scrollOffset == 0 && !TheApp.isWideLayout()) {
                                    if (user.can_write_private_message) {
                                        fabAction = 2;
                                    }
                                } else {
                                    if (user.can_post) {
                                        fabAction = 1;
                                    }
                                }

                                if (TheApp.isWideLayout()) {
                                    fabMode = 1;
                                } else {
                                    setMessageButtonVisible(user.can_write_private_message && scrollOffset != 0);
                                    if (user.can_write_private_message && user.can_post) {
                                        fabMode = 2;
                                    } else if (user.can_write_private_message) {
                                        fabMode = 0;
                                    } else if (user.can_post) {
                                        fabMode = 1;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Mode mapping at the top with offsetChanged: 2 hides animated, 0 hides at once, 1 shows.
        // At the top without offsetChanged, only 1 shows. Once scrolled: 2 shows animated, 0 fades
        // out, 1 shows.
        if (fabAction != 0) {
            if (scrollOffset == 0) {
                if (offsetChanged) {
                    if (fabMode == 2) {
                        hideFabAnimated();
                    } else if (fabMode == 0) {
                        hideFabImmediately();
                    } else if (fabMode == 1) {
                        showFabImmediately();
                    }
                } else {
                    if (fabMode == 1) {
                        showFabImmediately();
                    } else {
                        hideFabImmediately();
                    }
                }
            } else {
                if (fabMode == 2) {
                    showFabAnimated();
                } else if (fabMode == 0) {
                    fadeOutFab();
                } else if (fabMode == 1) {
                    showFabImmediately();
                }
            }
        }

        // Picks the icon for each action. Action 0 fades the FAB out whatever the mode.
        switch (fabAction) {
            case 0: {
                fadeOutFab();
                break;
            }

            case 1: {
                fab.setDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(TheApp.getContext(), R.drawable.fab_edit_svg));
                break;
            }

            case 2: {
                fab.setDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(TheApp.getContext(), R.drawable.fab_message_svg));
                break;
            }

            case 3:
            case 4:
            case 5:
            case 6: {
                fab.setDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(TheApp.getContext(), R.drawable.fab_add_svg));
                break;
            }
        }
    }

    /**
     * Computes the collapsed height and the static text offsets. profileHeaderTotal keeps the bare
     * action bar height, while headerTotalHeight adds topInset. Each offset is the distance from
     * the expanded position to the collapsed one: both texts shift right by half of
     * header_bar_min_height, and up by the collapse range adjusted for font metrics and the 30 dp
     * base shift.
     */
    private void updateHeaderLayout() {
        int profileHeaderTotal = headerTotalHeight = DisplayUtils.getActionBarHeight(this);

        View rootView = getToolbar();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
        lp.topMargin = topInset;
        rootView.setLayoutParams(lp);
        headerTotalHeight += topInset;

        View v = findViewById(R.id.header_shadow_top);
        if (v != null) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            m.height = headerTotalHeight + topInset;
            v.setLayoutParams(m);
        }

        // calculate layout offsets for the animation
        headerTextPaint.setTextSize(DisplayUtils.dpToPx(24.0f));
        // Bottom metric of the 24 dp title font, used to lift the title clear of the subtitle
        // line.
        final float expandedTitleStartY = Math.abs(headerTextPaint.getFontMetrics().bottom);

        headerTextPaint.setTextSize(DisplayUtils.dpToPx(20.0f));
        final float subTitleFontHeight =
            Math.abs(headerTextPaint.getFontMetrics().ascent) + Math.abs(headerTextPaint.getFontMetrics().descent);
        // The gap that centres one line of the 20 dp font within the bare action bar: (bar height
        // - line height) / 2.
        float titleY = (profileHeaderTotal - subTitleFontHeight) * 0.5f;

        final float collapsedTitleStartX =
            TheApp.getContext().getResources().getDimension(R.dimen.header_bar_min_height) * 0.5f;
        float drawerOffset = (float) DisplayUtils.dpToPx(30.0f);

        headerTitleBaseX = collapsedTitleStartX;
        headerTitleOffsetX = collapsedTitleStartX;
        headerTitleBaseY = -drawerOffset;
        headerTitleOffsetY = -(headerImageHeight - headerTotalHeight - expandedTitleStartY + titleY - drawerOffset);

        // subtitle
        headerSubtitleBaseX = collapsedTitleStartX;
        headerSubtitleOffsetX = collapsedTitleStartX;
        headerSubtitleBaseY = 0.0f;
        headerSubtitleOffsetY = -(headerImageHeight - headerTotalHeight - drawerOffset);
    }

    /**
     * Runs after every menu invalidation. Until isLoaded, most items for other pages stay hidden;
     * the own profile shows edit, avatar change and copy link at once.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profile, menu);

        menu.findItem(R.id.menu_edit_profile).setVisible(isMyProfile);
        menu.findItem(R.id.menu_change_avatar).setVisible(isMyProfile);
        // Other pages show copy link only after loading, since it needs the loaded screen name.
        menu.findItem(R.id.menu_copy_link).setVisible(isMyProfile || isLoaded);

        MenuItem messageItem = menu.findItem(R.id.menu_message);
        messageItem.setIcon(androidx.appcompat.content.res.AppCompatResources.getDrawable(TheApp.getContext(), R.drawable.btn_msg_top_svg));

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchItem.setIcon(androidx.appcompat.content.res.AppCompatResources.getDrawable(TheApp.getContext(), R.drawable.ic_bar_search_svg));
        if (TheApp.isWideLayout()) {
            searchItem.setVisible(false);
        }

        // For communities, admin_level 3 enables management (the edit item is renamed) and avatar
        // change. The message item follows can_message only on narrow layouts.
        if (isLoaded && !isMyProfile) {
            if (user != null) {
                MenuItem itemFav = menu.findItem(R.id.menu_fav);
                int title = user.is_favorite ? R.string.menu_label_fav_remove : R.string.menu_label_fav_add;
                itemFav.setTitle(TheApp.getContext().getString(title));
                itemFav.setVisible(true);

                messageItem.setVisible(messageButtonVisible);
            } else if (community != null) {
                MenuItem editItem = menu.findItem(R.id.menu_edit_profile);
                editItem.setTitle(R.string.title_community_management);
                editItem.setVisible(community.admin_level == 3);

                menu.findItem(R.id.menu_change_avatar).setVisible(community.admin_level == 3);

                MenuItem item = menu.findItem(R.id.menu_fav);
                int title = community.is_favorite ? R.string.menu_label_fav_remove : R.string.menu_label_fav_add;
                item.setTitle(TheApp.getContext().getString(title));
                item.setVisible(true);

                if (!TheApp.isWideLayout()) {
                    messageItem.setVisible(community.can_message);
                }
            }
        } else {
            menu.findItem(R.id.menu_fav).setVisible(false);

            messageItem.setVisible(messageButtonVisible);
        }

        menu.findItem(R.id.menu_report).setVisible(isLoaded && !isMyProfile);
        menu.findItem(R.id.menu_group_ban).setVisible(isLoaded && !isMyProfile && user != null && adminGroupId > 0);
        menu.findItem(R.id.menu_gift).setVisible(isLoaded && !isMyProfile && user != null);

        menu.findItem(R.id.menu_ban)
            .setVisible(isLoaded && !isMyProfile
                && user != null
                && !user.blacklisted_by_me
                && !user.is_banned
                && !user.is_deleted);
        menu.findItem(R.id.menu_unban)
            .setVisible(isLoaded && !isMyProfile
                && user != null
                && user.blacklisted_by_me
                && !user.is_banned
                && !user.is_deleted);
        // friendshipStatus selects the friend items: 3 shows remove, 1 shows cancel, and 2 shows
        // both accept and reject.
        menu.findItem(R.id.menu_remove_from_friends)
            .setVisible(isLoaded && user != null && user.friendshipStatus == 3);
        menu.findItem(R.id.menu_cancel_friendship_request)
            .setVisible(isLoaded && user != null && user.friendshipStatus == 1);
        menu.findItem(R.id.menu_reject_friendship_request)
            .setVisible(isLoaded && user != null && user.friendshipStatus == 2);
        menu.findItem(R.id.menu_accept_friendship_request)
            .setVisible(isLoaded && user != null && user.friendshipStatus == 2);

        // Members of type 1 can unsubscribe, and members of types 0 and 2 can leave. A pending
        // non-member can cancel the request.
        menu.findItem(R.id.menu_unsubscribe)
            .setVisible(isLoaded && community != null
                && community.type == 1
                && community.is_member);
        menu.findItem(R.id.menu_leave_group)
            .setVisible(isLoaded && community != null
                && (community.type == 0 || community.type == 2)
                && community.is_member);
        menu.findItem(R.id.menu_cancel_membership_request)
            .setVisible(isLoaded && community != null && community.is_request && !community.is_member);

        // The title follows the is_subscribed flag of whichever of the user or community is set.
        menu.findItem(R.id.menu_subscribe).setVisible(isLoaded && !isMyProfile);
        if ((user != null && user.is_subscribed) || (community != null && community.is_subscribed)) {
            menu.findItem(R.id.menu_subscribe).setTitle(R.string.menu_notify_new_posts_disable);
        } else {
            menu.findItem(R.id.menu_subscribe).setTitle(R.string.menu_notify_new_posts_enable);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_cancel_membership_request: {
                showCancelMembershipDialog();
                return true;
            }

            case R.id.menu_cancel_friendship_request:
            // Cancelling an outgoing request and rejecting an incoming one both call deleteFriend,
            // and the result reloads the profile.
            case R.id.menu_reject_friendship_request: {
                showDefaultProgressDialog();
                cancelFriendRequestId = ApiRequests.deleteFriend(user.id, commandReceiver);
                return true;
            }

            case R.id.menu_accept_friendship_request: {
                showDefaultProgressDialog();
                acceptFriendRequestId = ApiRequests.addFriend(user.id, null, commandReceiver);
                return true;
            }

            case R.id.menu_leave_group: {
                showLeaveCommunityDialog();
                return true;
            }

            case R.id.menu_unsubscribe: {
                showUnsubscribeDialog();
                return true;
            }

            case R.id.menu_ban: {
                showBanUserDialog();
                return true;
            }

            case R.id.menu_unban: {
                // Unban runs without a confirmation or a progress dialog; its result reloads the
                // profile.
                unbanRequestId = ApiRequests.unbanUser(user.id, commandReceiver);
                return true;
            }

            case R.id.menu_remove_from_friends: {
                showRemoveFriendDialog();
                return true;
            }

            case R.id.menu_report: {
                // The report dialog answers with code 20001 in onConfirm, which sends the report
                // and then leaves the community or bans the user.
                showDialog(AttachmentHelper.createReportDialog(profileId2, 20001), "tag.TAG_REPORT_DIALOG");
                return true;
            }

            case R.id.menu_message: {
                openMessages();
                return true;
            }

            case R.id.menu_subscribe: {
                // Communities use the negated community id. When neither a community nor a user is
                // loaded, the dialog is shown without any request to dismiss it.
                showDefaultProgressDialog();
                if (community != null) {
                    if (community.is_subscribed) {
                        subscribeRequestId = ApiRequests.unsubscribeFromPosts(-community.id, commandReceiver);
                    } else {
                        subscribeRequestId = ApiRequests.subscribeToPosts(-community.id, commandReceiver);
                    }
                } else if (user != null) {
                    if (user.is_subscribed) {
                        subscribeRequestId = ApiRequests.unsubscribeFromPosts(user.id, commandReceiver);
                    } else {
                        subscribeRequestId = ApiRequests.subscribeToPosts(user.id, commandReceiver);
                    }
                }
                return true;
            }

            case R.id.menu_fav: {
                showDefaultProgressDialog();
                if (user != null) {
                    if (user.is_favorite) {
                        favoriteRequestId = ApiRequests.removeUserFromFaves(user.id, commandReceiver);
                    } else {
                        favoriteRequestId = ApiRequests.addUserToFaves(user.id, commandReceiver);
                    }
                    // The flag is flipped before the server answers so the rebuilt menu shows the
                    // new state; onRequestFailed flips it back.
                    user.is_favorite = !user.is_favorite;
                } else if (community != null) {
                    if (community.is_favorite) {
                        favoriteRequestId = ApiRequests.removeGroupFromFaves(community.id, commandReceiver);
                    } else {
                        favoriteRequestId = ApiRequests.addGroupToFaves(community.id, commandReceiver);
                    }
                    community.is_favorite = !community.is_favorite;
                }
                return true;
            }

            case R.id.menu_search: {
                // Closed profiles without access cannot be searched, so the item does nothing for
                // them.
                if (user != null && user.is_closed && !user.can_access_closed) {
                    // ignore
                } else {
                    // The own profile uses user.id because profileId2 may be 0 there.
                    startActivity(IntentFactory.createWallSearchIntent(isMyProfile ? user.id : profileId2, false));
                }
                return true;
            }

            case R.id.menu_edit_profile: {
                if (community != null) {
                    // Both branches use request 327, which onActivityResult has no case for, so
                    // only the base class sees the result.
                    startActivityForResult(IntentFactory.createCommunityManagementIntent(community), 327);
                } else {
                    Analytics.logEvent("edit_user_profile");
                    startActivityForResult(IntentFactory.createEditProfileIntent(), 327);
                }
                return true;
            }

            case R.id.menu_copy_link: {
                copyProfileLink();
                return true;
            }

            case R.id.menu_change_avatar: {
                showPhotoChooser();
                return true;
            }

            case R.id.menu_group_ban: {
                // Nothing starts when adminGroupId is 0.
                if (adminGroupId != 0) {
                    Intent intent = IntentFactory.createGroupBanIntent(adminGroupId, profileId2);
                    startActivityForResult(intent, 331);
                }
                // This case breaks instead of returning, so the item also goes to the base class
                // handler.
                break;
            }

            case R.id.menu_gift: {
                // Opens a web page for sending a gift to this user, with cookies cleared, under
                // request 100, and shows a toast.
                Analytics.logEvent("send_gift");
                Intent intent = IntentFactory.createWebViewIntent(TheApp.getContext().getString(R.string.label_direct_login_title),
                    "https://m.vk.ru/gifts" + user.id + "?act=send&from=profile&ref=profile_button", true, false);
                intent.putExtra("arg.EXTRA_CLEAR_COOKIE", true);
                startActivityForResult(intent, 100);
                Toast.makeText(this, R.string.settings_title_additional_toast, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCancel2(int requestCode, Object object) {
    }

    @Override
    public void onConfirm(int requestCode, Object object) {
        switch (requestCode) {
            // Confirmation from showBanUserDialog.
            case 10001: {
                showDefaultProgressDialog();
                banRequestId = ApiRequests.banUser(user.id, commandReceiver);
                break;
            }

            case 10002: {
                showDefaultProgressDialog();
                removeFriendRequestId = ApiRequests.deleteFriend(user.id, commandReceiver);
                break;
            }

            // The leave, unsubscribe and cancel-membership dialogs all end in leaveGroup; the
            // result reloads the profile.
            case 10003:
            case 10004:
            case 10005: {
                showDefaultProgressDialog();
                leaveRequestId = ApiRequests.leaveGroup(community.id, commandReceiver);
                break;
            }

            // Sends a report of type 0 with the text the dialog returned.
            case 910: {
                UserFormatter.sendReport(this, 0, (String) object);
                break;
            }

            // Answer from the report dialog: a report of type 6 is sent, then the community is
            // left or the user banned, without a progress dialog.
            case 20001: {
                UserFormatter.sendReport(this, 6, (String) object);
                if (community != null) {
                    leaveRequestId = ApiRequests.leaveGroup(community.id, commandReceiver);
                } else {
                    banRequestId = ApiRequests.banUser(user.id, commandReceiver);
                }
                break;
            }

            case 911: {
                Fragment f = getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_WALL");
                if (f != null) {
                    // The object is split at the underscore; for example, "5_17" becomes 5 and 17
                    // for deletePost. Only the first two parts are used.
                    String[] k = ((String) object).split("_");
                    int o = Integer.parseInt(k[0]);
                    int c = Integer.parseInt(k[1]);

                    ((WallFragment) f).deletePost(o, c);
                }
                break;
            }

            case -10006: {
                // Code -10006 goes to the wall fragment on wide layouts and to the info fragment
                // otherwise, only if that fragment implements DialogListener.
                Fragment f = getSupportFragmentManager().findFragmentByTag(TheApp.isWideLayout() ? "TAG_FRAGMENT_WALL" : "TAG_FRAGMENT_PROFILE");
                if (f != null && f instanceof DialogListener) {
                    ((DialogListener) f).onConfirm(requestCode, object);
                }
                break;
            }

            case 1008:
            case 1101: {
                // Codes 1008 and 1101 are passed on to the wall fragment when it is attached.
                Fragment f = getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_WALL");
                if (f != null && f instanceof WallFragment) {
                    ((WallFragment) f).onConfirm(requestCode, object);
                }
                break;
            }

            // Every other code goes to the base class.
            default: {
                super.onConfirm(requestCode, object);
                break;
            }
        }
    }

    @Override
    public void showResult(String requestId, Object data) {
        // Leave, friend removal, ban, unban and subscription results all end in a full reload. The
        // reload is posted to the loading view, so it runs after this callback returns.
        if (TextUtils.equals(leaveRequestId, requestId) || TextUtils.equals(removeFriendRequestId, requestId)
            || TextUtils.equals(banRequestId, requestId) || TextUtils.equals(unbanRequestId, requestId)
            || TextUtils.equals(subscribeRequestId, requestId)) {
            dismissProgressDialog();

            loadingView.post(new Runnable() {
                @Override
                public void run() {
                    loadProfileData();
                }
            });
        } else if (StringUtils.areEqual(friendRequestId, requestId)
            || TextUtils.equals(pageSubscribeRequestId, requestId)) {
            // Adding a friend or joining a group also reloads the whole profile so the FAB, menu
            // and header reflect the new state.
            dismissProgressDialog();

            loadingView.post(new Runnable() {
                @Override
                public void run() {
                    loadProfileData();
                }
            });
        } else if (TextUtils.equals(photoUploadRequestId, requestId)) {
            dismissProgressDialog();

            // The upload returns the updated owner. A user or community gets its new avatar, and
            // the wall's author is updated. A community change is also broadcast locally as
            // COMMUNITY_UPDATED, with the community in extra.community.
            if (data != null) {
                WallFragment f = (WallFragment) getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_WALL");
                if (data instanceof VKApiUserFull) {
                    user = (VKApiUserFull) data;
                    loadUserAvatar();

                    if (f != null) {
                        f.putUserAuthor(user);
                    }
                } else if (data instanceof VKApiCommunityFull) {
                    community = (VKApiCommunityFull) data;
                    loadCommunityAvatar();

                    if (f != null) {
                        f.putCommunityAuthor(community);
                    }

                    Intent intent = new Intent("COMMUNITY_UPDATED");
                    intent.putExtra("extra.community", community);
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            }
        } else if (TextUtils.equals(favoriteRequestId, requestId)) {
            // The favourite flag was already flipped when the item was chosen, so only the menu
            // needs rebuilding.
            dismissProgressDialog();

            androidx.core.app.ActivityCompat.invalidateOptionsMenu(this);
        } else if (TextUtils.equals(acceptFriendRequestId, requestId)
            || TextUtils.equals(cancelFriendRequestId, requestId)) {
            dismissProgressDialog();

            // Accepting or cancelling a friend request reloads the profile once the dialog is
            // gone.
            loadingView.post(new Runnable() {
                @Override
                public void run() {
                    loadProfileData();
                }
            });
        } else if (StringUtils.areEqual(wallRequestId, requestId)) {
            // isReloaded holds the previous isLoaded, so the first result passes true as isReload
            // (the wall tab is selected) and later results pass false.
            boolean isReloaded = isLoaded;
            isLoaded = true;

            loadingView.setVisibility(View.GONE);

            if (data instanceof VKApiCommunityFull) {
                setCommunityData((VKApiCommunityFull) data, !isReloaded);
            } else if (data instanceof VKApiUserFull) {
                setUserData((VKApiUserFull) data, !isReloaded);
            }
        } else if (TextUtils.equals(profileRequestId, requestId)) {
            // Result of refreshProfileData. The wall is reselected and the app is told the profile
            // changed; the id is cleared so the same id cannot match again.
            setUserData((VKApiUserFull) data, true);
            dismissProgressDialog();
            TheApp.onProfileChanged();
            profileRequestId = null;
        } else if (TextUtils.equals(profileLoadRequestId, requestId)) {
            // Background refresh of the own profile: there is no dialog to dismiss and no tab
            // switch.
            setUserData((VKApiUserFull) data, false);
        } else {
            // Results that match none of the fields go to the base class.
            super.showResult(requestId, data);
        }
    }

    @Override
    public void onRequestFailed(String requestId, ExceptionWithErrorCode errorCode, ApiRequest<?> request) {
        // Failures of the background own-profile refresh return before the base class sees them.
        if (TextUtils.equals(profileLoadRequestId, requestId)) {
            return;
        }

        super.onRequestFailed(requestId, errorCode, request);

        if (TextUtils.equals(leaveRequestId, requestId)
            || TextUtils.equals(removeFriendRequestId, requestId)
            || TextUtils.equals(banRequestId, requestId)
            || TextUtils.equals(friendRequestId, requestId)
            || TextUtils.equals(pageSubscribeRequestId, requestId)
            || TextUtils.equals(unbanRequestId, requestId)
            || TextUtils.equals(subscribeRequestId, requestId)
            || TextUtils.equals(acceptFriendRequestId, requestId)
            || TextUtils.equals(cancelFriendRequestId, requestId)
            || TextUtils.equals(photoUploadRequestId, requestId)
            || TextUtils.equals(profileRequestId, requestId)) {
            dismissProgressDialog();
        } else if (TextUtils.equals(favoriteRequestId, requestId)) {
            // Undoes the flag flip made in onOptionsItemSelected, and the menu returns to the
            // previous state.
            dismissProgressDialog();
            if (user != null) {
                user.is_favorite = !user.is_favorite;
            } else if (community != null) {
                community.is_favorite = !community.is_favorite;
            }
            androidx.core.app.ActivityCompat.invalidateOptionsMenu(this);
        } else if (TextUtils.equals(wallRequestId, requestId)) {
            // A failed load falls back to the info tab, showing whatever the stub or saved data
            // holds.
            loadingView.setVisibility(View.GONE);

            tabRadioGroup.check(R.id.profile_header_tab_info);
            showProfileFragment(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is PhotoAlbumActivity from openAlbum. Result type 0 removes the returned
        // album, and 1 adds it; other types do nothing.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            int resultType = data.getIntExtra("extra.result_type", 0);
            VKApiPhotoAlbum album = data.getParcelableExtra("extra.album");

            Fragment f = getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_PHOTOS");
            if (f != null) {
                if (resultType == 0) {
                    ((PhotoAlbumsFragment) f).removeAlbum(album);
                } else if (resultType == 1) {
                    ((PhotoAlbumsFragment) f).addAlbum(album);
                }
            }
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // After a new post (326), the wall is shown again.
                case 326: {
                    tabRadioGroup.check(R.id.profile_header_tab_wall);
                    showWallFragment();
                    break;
                }

                case 400: {
                    Fragment f = getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_TOPIC");
                    if (f != null) {
                        ((TopicsFragment) f).reload();
                    }
                    break;
                }

                // Request 328 from openCommunityEditor opens the post editor on success.
                case 328: {
                    openProfileEditor();
                    break;
                }

                case 329:
                case 330: {
                    Fragment f = getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_WALL");
                    if (f != null) {
                        ((WallFragment) f).onPlaybackPaused();
                    }
                    break;
                }

                // Camera result: the photo is already at cameraImageUri, so the result intent is
                // not read.
                case 323: {
                    startCrop(cameraImageUri);
                    break;
                }

                // Request 324 carries the picked URI in the result intent.
                case 324: {
                    startCrop(data.getData());
                    break;
                }

                // Crop result: the cropped image URI goes on to upload.
                case 325: {
                    loadAvatarFromUri(data.getData());
                    break;
                }
            }
        }
        // The base class sees every result, handled here or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Picker results go straight to cropping; a null URI from a dismissed picker is ignored.
     */
    private void onPhotoPicked(Uri uri) {
        if (uri != null) {
            startCrop(uri);
        }
    }

    /**
     * Resolves the URI to a file path. A null URI, or one that cannot be resolved, stops here
     * without any message.
     */
    private void loadAvatarFromUri(Uri sourceUri) {
        if (sourceUri == null) {
            return;
        }

        pickedImagePath = FileUtils.getPath(TheApp.getContext(), sourceUri);
        if (pickedImagePath != null) {
            new ImagePreviewTask(pickedImagePath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Decodes a small thumbnail off the UI thread. The upload starts only when decoding succeeds,
     * so an unreadable file ends without an upload or a message.
     */
    private class ImagePreviewTask extends AsyncTask<Uri, Void, Bitmap> {

        private String path;

        public ImagePreviewTask(String path) {
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            try {
                // Any error, including out-of-memory, is logged with code 32 and yields null.
                int thumbSize = TheApp.getContext().getResources().getDimensionPixelSize(R.dimen.new_post_image_preview);
                return ClipboardUtils2.decodeThumbnail(path, thumbSize, true);
            } catch (Throwable e) {
                Logger.exception(32, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap thumb) {
            if (thumb != null) {
                uploadPhoto(path, thumb);
            }
        }
    }

    /**
     * Communities upload with profileId2, which is negative; users upload with the current user's
     * id parsed from its string form. The result arrives in showResult under photoUploadRequestId.
     */
    public void uploadPhoto(String path, Bitmap thumb) {
        showDefaultProgressDialog();
        if (isCommunity) {
            photoUploadRequestId = ApiRequests.saveOwnerPhoto(profileId2, new File(path), commandReceiver);
        } else {
            photoUploadRequestId =
                ApiRequests.saveOwnerPhoto(Integer.parseInt(ApiRequests.getInstance().getCurrentUserId()), new File(path), commandReceiver);
        }
    }

    /**
     * Code 1 is the camera permission request from onItemUpdate(1). When all permissions are
     * granted, the capture is retried; any denial shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, R.string.error_permissions, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                onItemUpdate(1);
                return;
            }
        }
    }

    @Override
    public boolean isSwipeRefreshEnabled() {
        return true;
    }

    /**
     * Positive collapse distance: the negation of scrollOffset.
     */
    @Override
    public int getHeaderScrollOffset() {
        return -scrollOffset;
    }

    /**
     * Narrow layouts add the tab bar height below the image.
     */
    @Override
    public int getHeaderHeight() {
        return headerImageHeight + (TheApp.isWideLayout() ? 0
            : TheApp.getContext().getResources().getDimensionPixelSize(R.dimen.tab_bar_height));
    }

    /**
     * Passing true hides the shadow and subtracts its height; passing false shows it and adds it
     * back. The visibility check keeps either adjustment from being applied twice in a row.
     */
    public void setTabBarShadowVisible(boolean visible) {
        if (visible) {
            if (tabBarShadow.getVisibility() == View.VISIBLE) {
                tabBarShadow.setVisibility(View.GONE);
                headerImageHeight -= TheApp.getContext().getResources().getDimensionPixelSize(R.dimen.tab_bar_shadow_height);
            }
        } else {
            if (tabBarShadow.getVisibility() == View.GONE) {
                tabBarShadow.setVisibility(View.VISIBLE);
                headerImageHeight += TheApp.getContext().getResources().getDimensionPixelSize(R.dimen.tab_bar_shadow_height);
            }
        }
    }

    /**
     * Called from setUserData and as the profile fragment's callback. A null user is ignored.
     */
    @Override
    public void onProfileLoaded(VKApiUserFull user) {
        if (user == null) {
            return;
        }

        this.user = user;

        // User pages never show the topics tab.
        topicsTab.setVisibility(View.GONE);
        invalidateOptionsMenu();
        updateUserHeader();
        updateTabs();
        loadUserAvatar();
    }

    @Override
    public void onCommunityLoaded(VKApiCommunityFull community) {
        if (community == null) {
            return;
        }

        this.community = community;

        // Shown first; updateTabs then hides it again for non-members. The FAB placeholder is
        // removed for communities.
        topicsTab.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
        updateCommunityHeader();
        updateTabs();
        loadCommunityAvatar();
        fabPlaceholder.setVisibility(View.GONE);
    }

    /** The settings of the profile: the community's management, or the user's profile editor. */
    public void openSettings() {
        if (community != null) {
            startActivityForResult(IntentFactory.createCommunityManagementIntent(community), 327);
        } else {
            openProfileEditor();
        }
    }

    /** The posts suggested to the community's wall. */
    public void openSuggests(boolean isAdmin) {
        startActivity(IntentFactory.createCommunityPostsIntent(profileId2, isAdmin, community));
    }

    public void showUserInfo() {
        showProfileFragment(false);
    }

    public void showCommunityInfo() {
        showProfileFragment(false);
    }

    public void showMore() {
        openOptionsMenu();
    }

    /** The wall found goods for sale: the menu is rebuilt for them. */
    public void setHasMarkets(boolean hasMarkets) {
        if (hasMarkets) {
            invalidateOptionsMenu();
        }
    }

    public void openWallPosts() {
        // Request 330: on success, the wall's onPlaybackPaused is called.
        startActivityForResult(IntentFactory.createWallPostsIntent(profileId2), 330);
    }

    public void openCommunityEditor(boolean isAfterFirstPost) {
        // Uses request 329 after a first post and 328 otherwise. A 328 success opens the post
        // editor, and a 329 success pauses the wall like 330.
        startActivityForResult(
            IntentFactory.createCommunityPostsIntent(profileId2, community.is_admin, community),
            isAfterFirstPost ? 329 : 328);
    }

    /**
     * Called by the photo source dialog: 0 opens the image-only picker, and 1 opens the camera.
     */
    @Override
    public void onItemUpdate(int position) {
        switch (position) {
            case 0: {
                photoPickerLauncher.launch(new androidx.activity.result.PickVisualMediaRequest.Builder()
                    .setMediaType(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
                return;
            }

            case 1: {
                ArrayList<String> permissions = new ArrayList<>();
                // When the camera permission is missing, it is requested with code 1;
                // onRequestPermissionsResult calls this case again once it is granted.
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.CAMERA);
                }
                if (permissions.size() > 0) {
                    String[] allPermissions = new String[permissions.size()];
                    permissions.toArray(allPermissions);
                    androidx.core.app.ActivityCompat.requestPermissions(this, allPermissions, 1);
                    break;
                }

                try {
                    // Inserts an empty MediaStore entry and passes its URI as EXTRA_OUTPUT so the
                    // camera writes the full image there. Failures are printed, and no camera
                    // opens.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "tmp");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
                    cameraImageUri = TheApp.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values);

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    startActivityForResult(intent, 323);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    public void openTopic(VKApiTopic topic) {
        // The topic intent takes the positive group id, hence -profileId2.
        startActivity(IntentFactory.createTopicIntent(topic.id,
            -profileId2,
            topic.created_by,
            topic.title,
            topic.is_closed,
            topic.is_fixed));
    }

    @Override
    public void openAlbum(VKApiPhotoAlbum album, ImageView image, boolean openAdd) {
        Intent intent = new Intent(this, PhotoAlbumActivity.class);
        intent.putExtra("extra.album", album);
        // The album is editable when the viewer administers the community or owns the album. A
        // null album on a user page gives false.
        boolean canEdit = (community != null && community.is_admin)
            || (album != null && ApiRequests.getInstance().isCurrentUser(album.owner_id));
        intent.putExtra("extra.can_edit", canEdit);
        intent.putExtra("extra.add_photos", openAdd);

        // With a thumbnail view, a shared-element transition named hero animates from it. Both
        // paths use request 1, which onActivityResult handles.
        if (image != null) {
            androidx.core.app.ActivityCompat.startActivityForResult(this,
                intent, 1,
                androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this, image, "hero").toBundle());
        } else {
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void openPhoto(VKApiPhotoAlbum album, VKApiPhoto current, int position, ImageView image) {
        Intent intent = IntentFactory.createPhotoViewerIntent(null,
            album,
            current,
            position);
        startActivity(intent);
    }

    /**
     * Photos and the other non-wall tabs use the normal background. The own profile passes 0 as
     * owner. If the commit throws, updateTabs is skipped and the FAB keeps its previous state.
     */
    private void showPhotosFragment() {
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment profile = PhotoAlbumsFragment.newInstance(isMyProfile ? 0 : profileId2).setFragmentTag(getFragmentTag("PHOTOS"));
        ft.replace(R.id.fragment, profile, "TAG_FRAGMENT_PHOTOS");
        try {
            ft.commit();
            updateTabs();
        } catch (Exception e) {
            // commit failed; ignored
        }
    }

    /**
     * Topics always use profileId2 as owner; the fragment is stored under TAG_FRAGMENT_TOPIC,
     * which onActivityResult uses for request 400.
     */
    private void showTopicsFragment() {
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment profile = TopicsFragment.newInstance(profileId2).setFragmentTag(getFragmentTag("TOPICS"));
        ft.replace(R.id.fragment, profile, "TAG_FRAGMENT_TOPIC");
        try {
            ft.commit();
            updateTabs();
        } catch (Exception e) {
            // commit failed; ignored
        }
    }

    /**
     * The wall is the only tab with the dark background. Communities pass their admin flag,
     * whether the type is 0, and the negated admin flag; users pass 0 as owner on the own profile.
     */
    private void showWallFragment() {
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackgroundDark));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment wall;
        if (isCommunity) {
            wall = WallFragment.newCommunityInstance(community, (isMyProfile ? 0 : profileId2), community.is_admin, community.type == 0, !community.is_admin).setFragmentTag(getFragmentTag("WALL"));
        } else {
            wall = WallFragment.newUserInstance(user, (isMyProfile ? 0 : profileId2), false, true, !isMyProfile).setFragmentTag(getFragmentTag("WALL"));
        }
        ft.replace(R.id.fragment, wall, "TAG_FRAGMENT_WALL");
        try {
            ft.commit();
            updateTabs();
        } catch (Exception e) {
            // commit failed; ignored
        }
    }

    /**
     * isReload reaches only ProfileFragment; every caller in this class passes false.
     */
    private void showProfileFragment(boolean isReload) {
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment profile;
        String fragmentName = getFragmentTag("PROFILE");
        if (isCommunity) {
            profile = ProfileCommunityFragment.newInstance(community).setFragmentTag(fragmentName);
        } else {
            profile = ProfileFragment.newInstance(user, isReload).setFragmentTag(fragmentName);
        }
        ft.replace(R.id.fragment, profile, "TAG_FRAGMENT_PROFILE");
        try {
            ft.commit();
            updateTabs();
        } catch (Exception e) {
            // commit failed; ignored
        }
    }

    /**
     * The chosen source comes back through onItemUpdate: 0 for gallery, 1 for camera.
     */
    private void showPhotoChooser() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        PhotoSourceDialog.newGalleryCameraInstance().show(ft, "photo_chooser");
    }

    /**
     * Asks CropActivity for a square crop (aspect 512:512). Its result arrives as request 325.
     */
    private void startCrop(Uri sourceUri) {
        Intent intent = new Intent(TheApp.getContext(), CropActivity.class);
        intent.putExtra("aspectX", 512);
        intent.putExtra("aspectY", 512);
        intent.setData(sourceUri);
        startActivityForResult(intent, 325);
    }

    /**
     * Copies a link built from the screen name, labelled with the full name. The user is checked
     * first; nothing is copied while neither is loaded.
     */
    private void copyProfileLink() {
        if (user != null) {
            ClipboardUtils.copyLink(user.screen_name, user.first_name + " " + user.last_name);
        } else if (community != null) {
            ClipboardUtils.copyLink(community.screen_name, community.name);
        }
    }
}
