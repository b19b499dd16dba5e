/*
 * Builds and drives the navigation drawer shared by the app's main screens: its item list, the
 * account header with its mode switches, the account switcher and the badge counters. Lifecycle
 * callbacks set it up in order: onCreate restores the active account id and may show a launch
 * dialog, onPostCreate builds the drawer and binds the header, and onResume rechecks accounts,
 * photo, counters and pending preference changes. Counter data lives in two static fields, so
 * every drawer screen reads the same values, and setters always end by posting a rebind of the
 * item views. Clicking an item either opens its target immediately or, for most items, after a
 * short fade, and then finishes this screen.
 */
package com.welvevik.vkfree.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.view.ArrowDrawable;
import com.welvevik.vkfree.ui.view.MultiSwipeRefreshLayout;
import com.welvevik.vkfree.ui.view.ScrimInsetsScrollView;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;
import com.vk.sdk.api.model.VKApiCounters;
import com.vk.sdk.api.model.VKApiInfo;
import com.vk.sdk.api.model.VKApiOwner;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKApiUserFull;

import api.ApiRequests;
import api.IntentFactory;
import app.dialog.HoroscopeDialog;
import app.dialog.MessageDialog;
import graphics.IconLoader;
import helpers.AdsManager;
import util.Analytics;
import util.ClipboardUtils2;
import util.DisplayUtils;
import helpers.ImageCache;
import net.ApiRequest;
import privacy.PrivacyOptions;
import privacy.PrivacyResult;
import settings.AppSettings;
import sync.SyncHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class BaseDrawerActivity extends BaseFabRefreshActivity implements MultiSwipeRefreshLayout.CanChildScrollUpCallback,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Last info reply accepted by showResult, shared by all drawer screens so counters survive
     * moving between them. It may hold a fresh empty object created by ensureInfoCounters before
     * any reply arrives.
     */
    protected static VKApiInfo sharedInfo;
    /**
     * Birthday count shown as the badge on items 5 and 19, filled from the cached per-day value or
     * by UnreadCountTask.
     */
    protected static int unreadCount;

    private final AdsManager adsManager = AdsManager.getInstance(TheApp.getAppContext());

    // Navigation drawer

    protected DrawerLayout drawerLayout;
    /**
     * Runs once when the drawer finishes closing and is then cleared.
     */
    private Runnable pendingDrawerAction;

    /**
     * Title string per nav item id. The array index is the id used everywhere in this class, so
     * inserting an entry shifts every later item and must be mirrored in navIconIds, navBadgeIds,
     * isActionItem, createNavItemView, bindNavItem and openNavItem.
     */
    private static final int[] navTitleIds = new int[]{
            R.string.navdrawer_item_my_profile,      // 0
            R.string.navdrawer_item_news,            // 1
            R.string.navdrawer_item_answers,         // 2
            R.string.navdrawer_item_messages,        // 3
            R.string.navdrawer_item_friends,         // 4
            R.string.navdrawer_item_birthdays,       // 5
            R.string.navdrawer_item_groups,          // 6
            R.string.navdrawer_item_astro,           // 7
            R.string.navdrawer_item_photos,          // 8
            R.string.label_music,                    // 9
            R.string.label_videos,                   // 10
            R.string.navdrawer_item_favourites,      // 11
            R.string.navdrawer_item_stories,         // 12
            R.string.navdrawer_item_analyzer,        // 13
            R.string.navdrawer_item_apps,            // 14
            R.string.navdrawer_item_settings,        // 15
            R.string.navdrawer_item_rate,            // 16
            R.string.navdrawer_item_ads,             // 17
            R.string.navdrawer_item_help,            // 18
            R.string.navdrawer_item_birthdays,       // 19
            R.string.navdrawer_item_extended_search, // 20
            R.string.settings_label_privacy_ads,     // 21
    };

    /**
     * Left icon per nav item id. A value of 0 hides the icon, which is the case for every id from
     * 16 upward.
     */
    private static final int[] navIconIds = new int[]{
            R.drawable.ic_drawer_profile,   // 0
            R.drawable.ic_drawer_news,      // 1
            R.drawable.ic_drawer_answers,   // 2
            R.drawable.ic_drawer_messages,  // 3
            R.drawable.ic_drawer_friends,   // 4
            R.drawable.ic_drawer_birthdays, // 5
            R.drawable.ic_drawer_groups,    // 6
            R.drawable.icon_horoscope,      // 7
            R.drawable.ic_drawer_photos,    // 8
            R.drawable.ic_drawer_music,     // 9
            R.drawable.ic_drawer_video,     // 10
            R.drawable.ic_drawer_favorites, // 11
            R.drawable.ic_drawer_stories,   // 12
            R.drawable.ic_drawer_analyzer,  // 13
            R.drawable.ic_game,             // 14
            R.drawable.ic_drawer_settings,  // 15
            0,                              // 16
            0,                              // 17
            0,                              // 18
            0,                              // 19
            0,                              // 20
            0                               // 21
    };

    /**
     * Right-hand icon per nav item id, all 0 so none is shown. It holds 21 entries, one fewer than
     * the other tables, and createNavItemView's bounds check turns id 21 into 0 as well.
     */
    private static final int[] navBadgeIds = new int[]{
            0,                              // 0
            0,                              // 1
            0,                              // 2
            0,                              // 3
            0,                              // 4
            0,                              // 5
            0,                              // 6
            0,                              // 7
            0,                              // 8
            0,                              // 9
            0,                              // 10
            0,                              // 11
            0,                              // 12
            0,                              // 13
            0,                              // 14
            0,                              // 15
            0,                              // 16
            0,                              // 17
            0,                              // 18
            0,                              // 19
            0,                              // 20
    };

    /**
     * Ordered ids of the items currently in the drawer, with -2 marking a separator. It is rebuilt
     * by rebuildNavItems.
     */
    private ArrayList<Integer> navItemIds = new ArrayList<Integer>();
    /**
     * Views created for navItemIds in the same order, so index i of one matches index i of the
     * other. updateNavItemHighlight depends on that pairing.
     */
    private View[] navItemViews = null;

    //Ária de conta e ícone pra 'expandir' informações sobre a conta
    private LinearLayout accountListView;
    /**
     * Wrapper around accountListView. The non-classic header hides it with INVISIBLE when binding.
     */
    private LinearLayout accountListContainer;
    /**
     * Arrow shown in the non-classic header next to the profile area that opens the account list.
     */
    private ImageView expandIndicator;

    // toggle dos botões de botões no header da mavegation drawer
    private ToggleButton invisibleToggle, noReadToggle, nightToggle;
    // label do modo invisível
    private TextView invisibleLabel;

    // bloco do checkbox do header da navigation drawer
    private AppCompatCheckBox invisibleCheckbox;
    /**
     * In the non-classic header, this checkbox and invisibleCheckbox exclude each other: checking
     * either one unchecks the other, which fires the other one's listener with false.
     */
    private AppCompatCheckBox foreverOnlineCheckbox;
    /**
     * Checked means messages are marked as read. The classic noReadToggle uses the opposite
     * meaning.
     */
    private AppCompatCheckBox unreadOnlyCheckbox;

    // Foto do perfil no drawer
    private ImageView profileImage;
    /**
     * Photo URL last loaded into profileImage, compared in onResume so the image is reloaded only
     * when the URL changes.
     */
    private String profilePhotoUrl;
    /**
     * Created on demand by getImageLoader and released in onDestroy.
     */
    private ImageCache imageLoader;
    // ID da conta ativa no momento
    private String profileId;

    /**
     * Time of the last accepted info reply, used by requestInfo to allow at most one reload per 30
     * s.
     */
    private long lastInfoLoadTime;
    /**
     * Tag of the latest info request. Replies and failures with this tag are handled specially in
     * showResult and onRequestFailed.
     */
    protected String pendingRequestTag;
    /**
     * Set by the preference listener and consumed in onResume, so the item list is rebuilt once
     * while visible instead of on every change.
     */
    private boolean prefsChanged;

    /**
     * True between onResume and onPause, while the screen is the one the user sees.
     */
    private boolean isActive;

    /**
     * Hint in the drawer. It is hidden for good once the user opens the account list in the
     * non-classic design.
     */
    private View navHintView;
    /**
     * Whether the account list is expanded. Header clicks toggle it, and closing the drawer or
     * switching accounts resets it.
     */
    private boolean accountListOpen = false;

    /**
     * Dialog choice runs only on the news screen and only while one of the invite or horoscope
     * flags is unset. With launch count 9 and neither the rate nor the invite dialog shown yet,
     * the rate dialog appears. With launch count 2 and no horoscope dialog shown yet, the
     * horoscope dialog appears. The count is then stored incremented, so a count of 9 becomes 10.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the window status bar transparent. The drawer or setChildrenVisible paints the bar
        // color instead.
        themeManager.setStatusBarColor(TheApp.getAppContext().getResources().getColor(R.color.transparent));

        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (presenter != null) {
                        presenter.onPlaybackStarted();
                    }
                }
            });
        }

        // After recreation, the saved account id is kept rather than the current one, so onResume
        // can detect that the active account changed while this screen was away.
        if (savedInstanceState != null) {
            profileId = savedInstanceState.getString("profile_id");
        } else {
            profileId = ApiRequests.getInstance().getAccountId();
        }

        if (this instanceof NewsActivity && (!AppSettings.isInviteShown() || !AppSettings.isAndroidInviteShown()
                || !AppSettings.isHoroscopeDialogShown())) {
            int count = AppSettings.getLaunchCount();
            if (!AppSettings.isRateDialogShown() && !AppSettings.isInviteShown() && count >= 9) {
                showRateDialog();
            } else if (!AppSettings.isHoroscopeDialogShown() && count >= 2) {
                showHoroscopeDialog();
            }

            // Pre-increment stores count plus one. It is reached only when the outer condition
            // holds, so launches stop being counted once all three flags are set.
            AppSettings.setLaunchCount(++count, false);
        }

        // controle do hint do drawer
        navHintView = findViewById(R.id.navdrawer_hint);
        // The layout may lack the hint, so a missing view is skipped.
        if (navHintView != null) {
            navHintView.setVisibility(AppSettings.isNavHintVisible() ? View.VISIBLE : View.GONE);
        }

        // Pairs with the unregister in onDestroy.
        AppSettings.getPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onDestroy() {
        // Releases the loader's resources. Nulling it lets getImageLoader make a fresh one if
        // anything runs after this.
        if (imageLoader != null) {
            imageLoader.destroy();
            imageLoader = null;
        }

        AppSettings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        setupDrawer();
        bindAccountHeader();

        final View mainContent = findViewById(R.id.main_content);
        if (mainContent != null) {
            // Content starts fully transparent and fades in over 300 ms. onNavItemClicked fades it
            // back out before leaving.
            mainContent.setAlpha(0);
            mainContent.animate().alpha(1).setDuration(300);
        }
    }

    /**
     * accountListView is null until bindAccountHeader has found it, so account checks are skipped
     * on screens without an account list.
     */
    @Override
    public void onResume() {
        super.onResume();
        isActive = true;

        // Se a lista de contas foi inicializada (é nula por padrão),
        // verifica se houve alteração na lista ou na conta ativa.
        if (accountListView != null) {
            ArrayList<VKApiUserFull> accounts = ApiRequests.getInstance().getAccounts();
            // The list holds every account except the active one, plus the add item. With 3
            // accounts it therefore has 2 + 1 = 3 children, equal to accounts.size(). A different
            // size means an account was added or removed, for example after the add-account screen
            // returns.
            if (accounts.size() != this.accountListView.getChildCount()
                    || !TextUtils.equals(profileId, ApiRequests.getInstance().getAccountId())) {
                profileId = ApiRequests.getInstance().getAccountId();

                bindAccountHeader();
                showLoggedAsMessage();
                refreshCurrentFragment();
            } else {
                // Same accounts: only the photo may have changed, so just the image is reloaded
                // when its URL differs.
                String url = ApiRequests.getInstance().getPhotoUrl();
                if (!TextUtils.equals(url, profilePhotoUrl)) {
                    profilePhotoUrl = url;
                    getImageLoader().loadImage(url, profileImage,
                            R.drawable.person_image_empty_svg);
                }
            }
        }

        updateInvisibleToggle();

        // Rebinds the click handler on the last list child, which a rebuild above may have
        // replaced.
        bindAddAccountButton();

        loadUnreadCount();

        // Rebuilds the items for a preference change seen while this screen was not visible.
        if (prefsChanged) {
            rebuildNavItems(false);
            prefsChanged = false;
        }
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("profile_id", profileId);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only this one preference key triggers a rebuild of the item list.
        if (TextUtils.equals(key, "com.welvevik.vkfree.pref.GENERAL_PREF_B_SHOWED")) {
            prefsChanged = true;
        }
    }

    /**
     * Picks theme id 20 when night mode is enabled and the current hour and minute fall in the
     * night window, or when night mode is forced, and 19 otherwise. The theme is reapplied only
     * when the stored id differs, which avoids re-theming on every call.
     */
    protected void updateNightMode() {
        int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int minutes = Calendar.getInstance().get(Calendar.MINUTE);

        int mode = 19;
        if (AppSettings.isNightModeEnabled() && AppSettings.isNightTime(hours, minutes)
                || AppSettings.isNightModeForced()) {
            mode = 20;
        }

        if (AppSettings.getThemeId() != mode) {
            AppSettings.setThemeId(mode, true);
            TheApp.applyTheme(this);
        }
    }

    /**
     * Id of the item to highlight for this screen. Subclasses override it, and a value of -1 makes
     * setupDrawer remove the drawer.
     */
    protected int getSelectedNavItem() {
        return 1;
    }

    protected boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    protected void onDrawerSlide(float v) {
    }

    /**
     * Forces the action bar visible whenever the drawer opens on the screen the user sees.
     */
    protected void onDrawerStateChanged(boolean open, boolean isAnimating) {
        if (isActive && open) {
            setActionBarVisible(true);
        }
    }

    /**
     * Makes sure the shared counters exist and reposts the badge rebind. loadUnreadCount falls
     * back to this when birthday counting is off.
     */
    public void reloadCounters() {
        ensureInfoCounters();
        scheduleNavRefresh();
    }

    protected void refreshCurrentFragment() {
        if (presenter != null) {
            presenter.onPlaybackPaused();
        }
    }

    /**
     * Posting to the drawer's queue runs the rebind on the UI thread after the current work, which
     * suits callers like reply handlers and task callbacks. Without a drawer it does nothing.
     */
    protected void scheduleNavRefresh() {
        if (drawerLayout != null) {
            drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    updateNavItemHighlight(getSelectedNavItem());
                }
            });
        }
    }

    /**
     * Starts the package's launch intent when the app is installed and has one. Otherwise,
     * including an installed app without a launch intent, it opens the package's store page
     * through IntentFactory.
     */
    public void openExternalApp(String pkgName) {
        if (ClipboardUtils2.isAppInstalled(pkgName)) {
            Intent intent = TheApp.getAppContext().getPackageManager().getLaunchIntentForPackage(pkgName);
            if (intent != null) {
                startActivity(intent);
            } else {
                IntentFactory.openPlayStore(this, pkgName);
            }
        } else {
            IntentFactory.openPlayStore(this, pkgName);
        }
    }

    /**
     * Sets the birthday badge value directly, bypassing the per-day cache.
     */
    public void setPendingCount(int pendingCount) {
        ensureInfoCounters();
        unreadCount = pendingCount;
        scheduleNavRefresh();
    }

    @Override
    protected void setChildrenVisible(boolean isVisible) {
        super.setChildrenVisible(isVisible);

        // Cancels a running color animation first so two animators never write the status bar
        // color at once.
        if (fabAnimator != null) {
            fabAnimator.cancel();
        }

        // Animates the status bar color between progressColor and baseOffset over 250 ms,
        // reversing direction with isVisible. It targets DrawerLayout's statusBarBackgroundColor
        // property when a drawer exists, and otherwise themeManager's statusBarColor.
        fabAnimator = ObjectAnimator.ofInt(drawerLayout != null ? drawerLayout : themeManager,
                                           drawerLayout != null ? "statusBarBackgroundColor" : "statusBarColor",
                                           isVisible ? progressColor : baseOffset,
                                           isVisible ? baseOffset : progressColor)
                                    .setDuration(250);
        if (drawerLayout != null) {
            // DrawerLayout paints its status bar background itself, so each animation frame needs
            // a redraw for the new color to appear.
            fabAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(
                        ValueAnimator animation) {
                    ViewCompat.postInvalidateOnAnimation(drawerLayout);
                }
            });
        }
        // The argb evaluator interpolates each color channel. Plain int interpolation would pass
        // through unrelated colors.
        fabAnimator.setEvaluator(argbEvaluator);
        fabAnimator.start();
    }

    public void setNotificationsCount(int notificationsCount) {
        ensureInfoCounters();
        sharedInfo.counters.notifications = notificationsCount;
        scheduleNavRefresh();
    }

    @Override
    public void onCancel2(int requestCode, Object data) {
        // Cancelling the rate (6008), invisible (6016) or forever-online (6018) dialogs needs no
        // handling. 6009 is also consumed here.
        switch (requestCode) {
            case 6008:
            case 6009:
            case 6016:
            case 6018:
                // pass
                break;
            default:
                super.onCancel2(requestCode, data);
        }
    }

    public void setFriendsCount(int friendsCount) {
        ensureInfoCounters();
        sharedInfo.counters.friends = friendsCount;
        scheduleNavRefresh();
    }

    /**
     * Unlike the other counter setters, this one does not create the counters, so the value is
     * dropped until an info object exists.
     */
    public void setGroupsCount(int groupsCount) {
        if (sharedInfo != null && sharedInfo.counters != null) {
            sharedInfo.counters.groups = groupsCount;
            scheduleNavRefresh();
        }
    }

    @Override
    public void onRequestError(String requstId, ExceptionWithErrorCode ex, ApiRequest<?> ri) {
        super.onRequestError(requstId, ex, ri);

        dismissProgressDialog();
    }

    @Override
    public void onRequestFailed(String requestId, ExceptionWithErrorCode ex, ApiRequest<?> ApiRequest) {
        // Failures of other requests still reach the base class and close the progress dialog.
        if (TextUtils.equals(requestId, pendingRequestTag)) {
            // não manda mensagem erro se falhar no request de informações
            return;
        }

        super.onRequestFailed(requestId, ex, ApiRequest);

        dismissProgressDialog();
    }

    /**
     * Resets everything tied to the previous account: the shared info is emptied and stored, the
     * birthday badge and its cache are cleared, the badges are redrawn, info is requested
     * regardless of the 30 s limit, and the birthday count is loaded again.
     */
    protected void refreshProfileData() {
        if (sharedInfo != null) {
            sharedInfo.clear();
        } else {
            ensureInfoCounters();
        }

        AppSettings.setInfo(sharedInfo, false);
        clearPendingCount();
        scheduleNavRefresh();
        requestInfo(true);
        loadUnreadCount();
    }

    /**
     * A negative cached value means today's count is not known yet, so a background task queries
     * it. Otherwise the cached number is used directly.
     */
    protected void loadUnreadCount() {
        if (drawerLayout != null && AppSettings.isBirthdaysCountEnabled()) {
            Calendar today = ClipboardUtils2.getToday();
            int count = AppSettings.getBirthdaysCount(today.getTimeInMillis());
            if (count < 0) {
                new UnreadCountTask().execute(today);
            } else {
                unreadCount = count;
                scheduleNavRefresh();
            }
        } else {
            reloadCounters();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10023 is the request code used by the add-account button. An OK result needs nothing
        // here because onResume then sees the changed account count and rebinds the header.
        if (requestCode == 10023 && resultCode == Activity.RESULT_OK) {
            // result of the add account screen is ignored here
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean isSeparator(int navPosition) {
        return navPosition == -2;
    }

    /**
     * These items open their target at once, without the delayed, faded transition. Ids 7, 9 and
     * every id from 13 upward count as action items.
     */
    private boolean isActionItem(int navItem) {
        return (navItem >= 13 || navItem == 9 || navItem == 7);
    }

    /**
     * Separators (-2) get a separator layout and no click handler. Ids above 15 use the small
     * bottom-section layout, and the rest use the regular one, each in a dark variant for dark
     * themes.
     */
    private View createNavItemView(final int navItem, ViewGroup parent) {
        int selectedItem = getSelectedNavItem();
        boolean selected = (selectedItem == navItem);

        int layoutId;
        if (isSeparator(navItem)) {
            layoutId = R.layout.navdrawer_separator;
        } else if (navItem > 15) {
            layoutId = TheApp.isDarkTheme() ? R.layout.navdrawer_item_small_dark : R.layout.navdrawer_item_small;
        } else {
            layoutId = TheApp.isDarkTheme() ? R.layout.navdrawer_item_dark : R.layout.navdrawer_item;
        }

        View view = LayoutInflater.from(this).inflate(layoutId, parent, false);

        if (isSeparator(navItem)) {
            DisplayUtils.styleSeparator(view);
            return view;
        }

        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        ImageView iconRightView = (ImageView) view.findViewById(R.id.icon_right);
        TextView labelView = (TextView) view.findViewById(R.id.text);

        // Out-of-range ids, such as -2 or 21 for navBadgeIds, fall back to 0 instead of throwing.
        int iconId = navItem >= 0 && navItem < navIconIds.length ? navIconIds[navItem] : 0;
        int iconRightId = navItem >= 0 && navItem < navBadgeIds.length ? navBadgeIds[navItem] : 0;
        int stringId = navItem >= 0 && navItem < navTitleIds.length ? navTitleIds[navItem] : 0;

        if (iconView != null) {
            iconView.setVisibility(iconId > 0 ? View.VISIBLE : View.GONE);
            if (iconId > 0) {
                iconView.setImageResource(iconId);
            }
        }

        if (iconRightView != null) {
            iconRightView.setVisibility(iconRightId <= 0 ? View.GONE : View.VISIBLE);

            if (iconRightId > 0) {
                iconRightView.setImageResource(iconRightId);
            }
        }

        if (labelView != null) {
            String title = TheApp.getAppContext().getString(stringId);
            // Titles of bottom items 19, 20 and 21 are shown upper-cased. Item 19 uses the same
            // title string as item 5.
            if (navItem == 19 || navItem == 20 || navItem == 21) {
                labelView.setText(title.toUpperCase());
            } else {
                labelView.setText(title);
            }
        }

        // Selection and counter state are applied by the same method that updateNavItemHighlight
        // later reuses, so both paths render items the same way.
        bindNavItem(view, navItem, selected);

        final int position = navItem;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavItemClicked(position);
            }
        });

        return view;
    }

    /**
     * Binds the state (selected / not selected) to the given nav item view.
     */
    private void bindNavItem(View view, int navItem, boolean selected) {
        if (isSeparator(navItem)) {
            return;
        }

        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        TextView labelView = (TextView) view.findViewById(R.id.text);
        TextView counterView = (TextView) view.findViewById(R.id.counter);

        // The counter starts hidden and only items with a positive count show it. Its background
        // is tinted with the primary color on every bind.
        if (counterView != null) {
            counterView.setVisibility(View.GONE);
            counterView.getBackground().setColorFilter(getColorPrimary(), PorterDuff.Mode.SRC_ATOP);

            // Items 5 and 19 read only the static unreadCount, so they are checked even when no
            // info object exists. Every other case reads sharedInfo.counters and is reached only
            // when those are present.
            if (sharedInfo != null && sharedInfo.counters != null || navItem == 5 || navItem == 19) {
                switch (navItem) {
                    case 2:
                        if (sharedInfo.counters.notifications > 0) {
                            counterView.setVisibility(View.VISIBLE);
                            counterView.setText(String.valueOf(sharedInfo.counters.notifications));
                        }
                        break;
                    case 3:
                        if (sharedInfo.counters.messages > 0) {
                            counterView.setVisibility(View.VISIBLE);
                            counterView.setText(String.valueOf(sharedInfo.counters.messages));
                        }
                        break;
                    case 4:
                        if (sharedInfo.counters.friends > 0) {
                            counterView.setVisibility(View.VISIBLE);
                            counterView.setText(String.valueOf(sharedInfo.counters.friends));
                        }
                        break;
                    case 5:
                    case 19:
                        if (unreadCount > 0) {
                            counterView.setVisibility(View.VISIBLE);
                            counterView.setText(String.valueOf(unreadCount));
                        }
                        break;
                    case 6:
                        if (sharedInfo.counters.groups > 0) {
                            counterView.setVisibility(View.VISIBLE);
                            counterView.setText(String.valueOf(sharedInfo.counters.groups));
                        }
                        break;
                    case 7:
                        // Item 7 shows a fixed badge of 1 until its item has been opened or the
                        // target package is installed.
                        if (!ClipboardUtils2.isAppInstalled("info.food.cook") && !AppSettings.isAstroItemOpened()) {
                            counterView.setVisibility(View.VISIBLE);
                            counterView.setText(String.valueOf(1));
                        }
                    default:
                        break;
                }
            }
        }

        // Normal text color comes from the theme attribute, except in the classic design, which
        // always uses white. Bottom items above 15 use their own color, and the selected item uses
        // the primary color.
        int drawerDefaultTextColor = ThemeUtils.resolveAttrResourceId(this, R.attr.themeNavdrawerTextColor);
        if (TheApp.isClassicDesign()) {
            drawerDefaultTextColor = R.color.white;
        }

        labelView.setTextColor(selected
                ? getColorPrimary()
                : getResources().getColor(
                navItem > 15 ? R.color.navdrawer_text_color_bottom : drawerDefaultTextColor));

        // Bold only marks selection for ids below 15.
        if (navItem < 15) {
            labelView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }

        if (iconView != null) {
            iconView.setColorFilter(selected
                    ? getColorPrimary()
                    : getResources().getColor(R.color.navdrawer_icon_tint));
        }
    }

    /**
     * Clicking the current screen's item only closes the drawer. Other items either open at once
     * or, after a 250 ms delay, while the highlight moves and the content fades out over 150 ms,
     * so the fade finishes before the target starts.
     */
    private void onNavItemClicked(final int itemId) {
        if (itemId == getSelectedNavItem()) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            return;
        }

        if (isActionItem(itemId)) {
            openNavItem(itemId);
        } else {
            // launch the target after a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openNavItem(itemId);
                }
            }, 250);

            // highlight the newly selected item
            updateNavItemHighlight(itemId);

            // fade out the content
            View content = findViewById(R.id.main_content);
            if (content != null) {
                content.animate().alpha(0).setDuration(150);
            }
        }

        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Cases ending in break start the target and then finish this screen without a transition
     * animation. Cases ending in return keep this screen underneath. Ids with no case, such as 17,
     * do nothing.
     */
    private void openNavItem(final int itemId) {
        switch (itemId) {
            default:
                return;
            case 0:
                Analytics.logEvent("navdrawer_my_profile");
                Intent intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
                break;

            case 1:
                Analytics.logEvent("navdrawer_news");
                Intent newsIntent = new Intent(this, NewsActivity.class);
                startActivity(newsIntent);
                break;

            case 2:
                Analytics.logEvent("navdrawer_answers");
                Intent replies = new Intent(this, FeedbackActivity.class);
                startActivity(replies);
                break;

            case 3:
                Analytics.logEvent("navdrawer_messages");
                Intent messagesIntent = new Intent(this, MessagesActivity.class);
                startActivity(messagesIntent);
                break;

            case 4:
                Analytics.logEvent("navdrawer_friends");
                Intent friendsIntent = new Intent(this, FriendsActivity.class);
                friendsIntent.putExtra("com.welvevik.vkfree.ui.EXTRA_IS_MAIN_MENU", true);
                startActivity(friendsIntent);
                break;

            case 5:
            case 19:
                startActivity(new Intent(this, BirthdaysActivity.class));
                break;

            case 6:
                Intent groupsIntent = new Intent(this, CommunitiesActivity.class);
                startActivity(groupsIntent);
                break;

            case 7:
                // The item is marked as opened before launching, which removes its badge on the
                // next rebind.
                AppSettings.setAstroItemOpened(true, false);
                openExternalApp("info.food.cook");
                return;

            case 8:
                Intent photosIntent = new Intent(this, MyPhotosActivity.class);
                startActivity(photosIntent);
                break;

            case 9:
                Analytics.logEvent("navdrawer_music");
                startActivity(new Intent(this, MusicActivity.class));
                return; // return para não chamar ‘finish’

            case 10:
                Analytics.logEvent("navdrawer_videos");
                // Opens the video list of the current user, read from ApiRequests. It is flagged
                // as opened from the main menu, like friends and stories.
                Intent myVideosIntent = IntentFactory.getVideosIntent(ApiRequests.getInstance().getUser().id);
                myVideosIntent.putExtra("com.welvevik.vkfree.ui.EXTRA_IS_MAIN_MENU", true);
                startActivity(myVideosIntent);
                break;

            case 11:
                Analytics.logEvent("navdrawer_bookmarks");
                Intent bookmarksIntent = new Intent(this, BookmarksActivity.class);
                startActivity(bookmarksIntent);
                break;

            case 12:
                Analytics.logEvent("navdrawer_stories");
                Intent storiesIntent = new Intent(this, StoriesActivity.class);
                storiesIntent.putExtra(StoriesActivity.Companion.getEXTRA_IS_MAIN_MENU(), true);
                startActivity(storiesIntent);
                break;

            case 13:
                Analytics.logEvent("navdrawer_analyzer");
                startActivity(IntentFactory.getAnalyzerIntent());
                return; // return para não chamar ‘finish’

            case 14:
                Analytics.logEvent("navdrawer_apps");
                startActivity(IntentFactory.getAppsIntent());
                break;

            case 15:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                return; // return para não chamar ‘finish’

            case 16:
                showRateDialog();
                return; // return para não chamar ‘finish’

            case 18:
                if (TheApp.isClassicDesign()) {
                    startActivity(IntentFactory.getHelpIntent());
                } else {
                    startActivity(IntentFactory.getSupportIntent());
                }
                return; // return para não chamar ‘finish’

            // Reuses the friends screen with an extra flag that asks for extended search.
            case 20:
                Analytics.logEvent("navdrawer_extended_search");
                Intent searchIntent = new Intent(this, FriendsActivity.class);
                searchIntent.putExtra("com.welvevik.vkfree.ui.EXTRA_IS_MAIN_MENU", true);
                searchIntent.putExtra("extra.EXTRA_EXTENDED_SEARCH", true);
                startActivity(searchIntent);
                break;

            case 21:
                // The result of the privacy options flow is ignored.
                adsManager.showPrivacyOptions(this, new PrivacyOptions.Listener() {
                    @Override
                    public void onComplete(PrivacyResult result) {
                    }
                });
                return; // return para não chamar ‘finish’
        }

        // chama ‘finish’ (quando a opção não for ‘return’) pra fechar a tela atual
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Recreates every item view from navItemIds and fills navItemViews at the same indexes.
     * Without the container, navItemViews keeps its previous value.
     */
    private void populateNavItems() {
        navItemsContainer = (ViewGroup) findViewById(R.id.navdrawer_items_list);

        if (navItemsContainer != null) {
            navItemViews = new View[navItemIds.size()];
            navItemsContainer.removeAllViews();
            int i = 0;
            for (int itemId : navItemIds) {
                navItemViews[i] = createNavItemView(itemId, navItemsContainer);
                navItemsContainer.addView(navItemViews[i]);
                ++i;
            }
        }
    }

    /**
     * Creates the shared info and its counters on first use so counter setters can write into them
     * before any reply has arrived.
     */
    private void ensureInfoCounters() {
        if (sharedInfo == null) {
            sharedInfo = new VKApiInfo();
        }
        if (sharedInfo.counters == null) {
            sharedInfo.counters = new VKApiCounters();
        }
    }

    protected ViewGroup navItemsContainer;

    /**
     * Fixed order: main items, a separator, then the bottom items. Ids 5, 9, 14 and 17 are never
     * added. The rate item 16 is left out once its dialog has been shown or when afterRate is
     * true. Item 21 appears only when the ads manager offers privacy options.
     */
    private void rebuildNavItems(boolean afterRate) {
        navItemIds.clear();

        navItemIds.add(0);
        navItemIds.add(1);
        navItemIds.add(2);
        navItemIds.add(3);

        navItemIds.add(4);

        navItemIds.add(6);

        navItemIds.add(7);

        navItemIds.add(8);

        StringUtils.getBoolean("show_music", false);
        // music is not shown, only videos
        navItemIds.add(10);
        navItemIds.add(11);

        navItemIds.add(12);

        navItemIds.add(13);
        StringUtils.getBoolean("show_apps_v2", false);
        navItemIds.add(15);

        navItemIds.add(-2); // separador

        navItemIds.add(19);

        navItemIds.add(20);

        if (!AppSettings.isRateDialogShown() && !afterRate) {
            navItemIds.add(16);
        }

        navItemIds.add(18);

        if (adsManager.isPrivacyOptionsAvailable()) {
            navItemIds.add(21);
        }

        populateNavItems();
    }

    /**
     * Without a drawer layout nothing is set up. When getSelectedNavItem returns -1 or the drawer
     * is disabled, the drawer view is removed and drawerLayout is nulled, so methods that guard on
     * it skip all drawer work.
     */
    private void setupDrawer() {
        int navItem = getSelectedNavItem();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout == null) {
            return;
        }
        if (navItem == -1 || !isDrawerEnabled()) {
            // do not show a nav drawer
            View navDrawer = drawerLayout.findViewById(R.id.navdrawer);
            if (navDrawer != null) {
                ((ViewGroup) navDrawer.getParent()).removeView(navDrawer);
            }
            drawerLayout = null;
            return;
        }

        drawerLayout.setStatusBarBackgroundColor(getColorPrimaryDark());

        ScrimInsetsScrollView navDrawer = (ScrimInsetsScrollView) drawerLayout.findViewById(R.id.navdrawer);

        // Drawer width is 84 % of the screen width capped at navigation_drawer_width. On a 1080 px
        // wide screen the candidate is (int)(1080 × 0.84) = 907 px, used only when it is below the
        // cap.
        float smallestDimension = (float) DisplayUtils.getScreenWidth();
        int actionBarSize = (int) (smallestDimension * 0.84);

        int drawerMaxWidth = TheApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.navigation_drawer_width);

        ViewGroup.LayoutParams params = navDrawer.getLayoutParams();
        params.width = actionBarSize > drawerMaxWidth ? drawerMaxWidth : actionBarSize;
        navDrawer.setLayoutParams(params);

        final View chosenAccountContent = navDrawer.findViewById(R.id.chosen_account_content_view);
        final View chosenAccountView = navDrawer.findViewById(R.id.chosen_account_view);
        final int headerHeight = getResources().getDimensionPixelSize(R.dimen.navdrawer_chosen_account_height);
        // Pushes the header content below the status bar and grows the header by the same inset.
        // With a 24 px top inset the header is 24 px taller than navdrawer_chosen_account_height.
        // In the non-classic design the invisible toggle moves down too, using the invisibleToggle
        // field bound later by bindAccountHeader.
        navDrawer.setOnInsetsCallback(new ScrimInsetsScrollView.InsetsCallback() {
            @Override
            public void onInsetsChanged(Rect insets) {
                ViewGroup.MarginLayoutParams lpContent = (ViewGroup.MarginLayoutParams) chosenAccountContent.getLayoutParams();
                lpContent.topMargin = insets.top;
                chosenAccountContent.setLayoutParams(lpContent);

                ViewGroup.LayoutParams lp = chosenAccountView.getLayoutParams();
                lp.height = insets.top + headerHeight;
                chosenAccountView.setLayoutParams(lp);

                if (!TheApp.isClassicDesign()) {
                    ViewGroup.MarginLayoutParams lpInvisible
                            = (ViewGroup.MarginLayoutParams) invisibleToggle.getLayoutParams();
                    lpInvisible.topMargin = insets.top
                            + TheApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.btn_invisible_margin);
                    invisibleToggle.setLayoutParams(lpInvisible);
                }
            }
        });

        if (toolbar != null) {
            toolbar.setNavigationIcon(IconLoader.getDrawable(TheApp.getAppContext(), R.drawable.ic_drawer_svg));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            });
        }

        // Drawer motion stops any status bar color animation, because the drawer then controls the
        // bar.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {
                cancelStatusAnimator(v);
                BaseDrawerActivity.this.onDrawerSlide(v);
            }

            @Override
            public void onDrawerOpened(View view) {
                cancelStatusAnimator(1f);
                BaseDrawerActivity.this.onDrawerStateChanged(true, false);
            }

            @Override
            public void onDrawerClosed(View view) {
                // Deferred work runs only after the close animation has finished, and at most
                // once.
                if (pendingDrawerAction != null) {
                    pendingDrawerAction.run();
                    pendingDrawerAction = null;
                }

                // retorna a visibilidade da lista de contas
                if (accountListOpen) {
                    accountListOpen = false;
                    onAccountHeaderBound();
                }

                cancelStatusAnimator(0);
                BaseDrawerActivity.this.onDrawerStateChanged(false, false);
            }

            @Override
            public void onDrawerStateChanged(int i) {
                // Any state other than idle is reported as animating.
                BaseDrawerActivity.this.onDrawerStateChanged(isDrawerOpen(), i != DrawerLayout.STATE_IDLE);
            }
        });

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);

        rebuildNavItems(false);
    }

    private void cancelStatusAnimator(float v) {
        if (fabAnimator != null) {
            fabAnimator.cancel();
        }
    }

    /**
     * Rebinds every item with only newItem selected. The bounds check guards against navItemViews
     * and navItemIds being briefly out of step.
     */
    private void updateNavItemHighlight(int newItem) {
        if (navItemViews != null) {
            for (int i = 0; i < navItemViews.length; i++) {
                if (i < navItemIds.size()) {
                    int itemId = navItemIds.get(i);
                    bindNavItem(navItemViews[i], itemId, newItem == itemId);
                }
            }
        }
    }

    /**
     * Binds either the non-classic header, which has checkboxes for invisible, forever-online and
     * mark-as-read modes plus an expandable account list, or the classic header, which has toggles
     * for invisible, no-read and night modes and a profile image that opens the profile. Both then
     * load the profile photo and rebuild the account list.
     */
    private void bindAccountHeader() {
        accountListView = (LinearLayout) findViewById(R.id.account_list);
        accountListContainer = (LinearLayout) findViewById(R.id.account_list_container);

        // Se a área para contas não existir, então não é necessário realizar nenhuma operação aqui
        if (accountListView == null) {
            return;
        }

        // Area de informações sobre o perfil cujo login está ativo
        View viewProfile = findViewById(R.id.chosen_account_view);
        viewProfile.setVisibility(View.VISIBLE);

        ArrayList<VKApiUserFull> accounts = ApiRequests.getInstance().getAccounts();

        if (!TheApp.isClassicDesign()) {
            accountListContainer.setVisibility(View.INVISIBLE);

            ImageView cover = (ImageView) viewProfile.findViewById(R.id.profile_cover_image);
            TheApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.navigation_drawer_width);
            TheApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.navdrawer_chosen_account_height);
            int coverDrawable = ThemeUtils.resolveAttrResourceId(this, R.attr.themeCover);
            // If the theme cover cannot be loaded, the cover falls back to the theme overlay
            // color.
            try {
                cover.setImageDrawable(IconLoader.getDrawable(TheApp.getAppContext(), coverDrawable));
            } catch (Throwable t) {
                cover.setBackgroundColor(getThemeOverlayColor());
            }

            profileImage = (ImageView) viewProfile.findViewById(R.id.profile_image);
            TextView text = (TextView) viewProfile.findViewById(R.id.profile_email_text);

            // novo toogle de forever online e modo invisivel
            invisibleToggle = (ToggleButton) viewProfile.findViewById(R.id.btn_invisible);
            // State order matters: StateListDrawable uses the first matching state, so
            // checked+pressed must come before pressed or checked alone, and the empty set must
            // come last.
            StateListDrawable backgrounds = new StateListDrawable();
            backgrounds.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed},
                                 IconLoader.getDrawable(TheApp.getAppContext(), R.drawable.btn_invis_pres_svg));
            backgrounds.addState(new int[]{android.R.attr.state_pressed},
                                 IconLoader.getDrawable(TheApp.getAppContext(), R.drawable.btn_vis_pres_svg));
            backgrounds.addState(new int[]{android.R.attr.state_checked},
                                 IconLoader.getDrawable(TheApp.getAppContext(), R.drawable.btn_invis_svg));
            backgrounds.addState(new int[]{},
                                 IconLoader.getDrawable(TheApp.getAppContext(), R.drawable.btn_vis_svg));
            invisibleToggle.setBackgroundDrawable(backgrounds);

            expandIndicator = (ImageView) findViewById(R.id.expand_account_box_indicator);
            viewProfile.setEnabled(true);
            expandIndicator.setVisibility(View.VISIBLE);
            // Clicking the profile area toggles the account list. The first opening also hides the
            // drawer hint for good.
            viewProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accountListOpen = !accountListOpen;

                    if (accountListOpen && !TheApp.isClassicDesign() && AppSettings.isNavHintVisible()) {
                        navHintView.setVisibility(View.GONE);
                        AppSettings.setNavHintVisible(false, false);
                    }

                    onAccountHeaderBound();
                }
            });

            onAccountHeaderBound();

            text.setText(ApiRequests.getInstance().getAccountName());

            invisibleCheckbox = (AppCompatCheckBox) findViewById(R.id.checkbox_invisible);
            foreverOnlineCheckbox = (AppCompatCheckBox) findViewById(R.id.checkbox_forever_online);
            unreadOnlyCheckbox = (AppCompatCheckBox) findViewById(R.id.checkbox_read);

            Drawable indicator = new ArrowDrawable(this);
            indicator.setBounds(0, 0, indicator.getIntrinsicWidth(), indicator.getIntrinsicHeight());
            foreverOnlineCheckbox.setCompoundDrawables(null, null, indicator, null);
            foreverOnlineCheckbox.setChecked(AppSettings.isForeverOnline());
            foreverOnlineCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Turning forever-online on shows its explanation dialog with request code
                    // 6018 and unchecks invisible mode. That fires the invisible listener with
                    // false, which stores invisible as off and reloads info.
                    if (checked) {
                        DialogFragment dialog = MessageDialog.newInstanceWithCancel(6018, 3,
                                                                                   TheApp.getAppContext().getString(R.string.label_forever_online),
                                                                                   TheApp.getAppContext().getString(R.string.label_forever_online_hint),
                                                                                   TheApp.getAppContext().getString(R.string.button_ok), false, null, 0);
                        dialog.setCancelable(true);
                        showDialog(dialog, "tag_dialog_forever_online");

                        invisibleCheckbox.setChecked(false);
                    }

                    AppSettings.setForeverOnline(checked, false);
                    SyncHelper.update();
                }
            });

            indicator = new ArrowDrawable(this);
            indicator.setBounds(0, 0, indicator.getIntrinsicWidth(), indicator.getIntrinsicHeight());
            unreadOnlyCheckbox.setCompoundDrawables(null, null, indicator, null);
            unreadOnlyCheckbox.setChecked(AppSettings.isMarkAsRead());
            unreadOnlyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // The event is logged when the box is unchecked, meaning messages will no
                    // longer be marked as read.
                    if (!checked) {
                        Analytics.logEvent("mode_unread_on");
                    }
                    AppSettings.setMarkAsRead(checked, false);
                }
            });

            indicator = new ArrowDrawable(this);
            indicator.setBounds(0, 0, indicator.getIntrinsicWidth(), indicator.getIntrinsicHeight());
            invisibleCheckbox.setCompoundDrawables(null, null, indicator, null);
            invisibleCheckbox.setChecked(AppSettings.isInvisible());
            invisibleCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Turning invisible on shows the explanation dialog with request code 6016 and
                    // unchecks forever-online. That fires the forever-online listener, which
                    // stores false and runs SyncHelper.update.
                    if (checked) {
                        DialogFragment dialog = createInvisibleDialog(6016);
                        showDialog(dialog, "invisible_dialog");

                        foreverOnlineCheckbox.setChecked(false);
                        Analytics.logEvent("mode_invisible_on");
                    }

                    AppSettings.setInvisible(checked, false);
                    updateInvisibleToggle();

                    // Info is reloaded with the new invisible flag, passing no receiver.
                    ApiRequests.loadInfo(true, checked, null);
                }
            });
        } else {
            profileImage = (ImageView) viewProfile.findViewById(R.id.profile_image);
            TextView text = (TextView) viewProfile.findViewById(R.id.profile_email_text);
            VKApiUser user = ApiRequests.getInstance().getUser();
            // The classic header shows first and last name on two lines, or nothing when no user
            // is loaded.
            String nameSurname = user != null ? user.first_name + "\n" + user.last_name : "";
            text.setText(nameSurname);
            invisibleToggle = (ToggleButton) findViewById(R.id.btn_invisible);
            invisibleLabel = (TextView) findViewById(R.id.text_invisible);
            noReadToggle = (ToggleButton) findViewById(R.id.btn_no_read);
            // The listener is detached before restoring the checked state so that setChecked does
            // not write the setting back or log an event.
            noReadToggle.setOnCheckedChangeListener(null);
            noReadToggle.setChecked(!AppSettings.isMarkAsRead());
            noReadToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked) {
                        Analytics.logEvent("mode_unread_on");
                    }
                    // Inverse of unreadOnlyCheckbox: a checked toggle stores mark-as-read as
                    // false.
                    AppSettings.setMarkAsRead(!checked, false);
                }
            });

            nightToggle = (ToggleButton) findViewById(R.id.btn_night);
            nightToggle.setOnCheckedChangeListener(null);
            nightToggle.setChecked(AppSettings.isNightModeEnabled());
            nightToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Stores the flag and reapplies the theme at once if the required theme id
                    // changes.
                    AppSettings.setNightModeEnabled(checked, true);
                    updateNightMode();
                }
            });

            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BaseDrawerActivity.this, ProfileActivity.class);
                    startActivity(intent);
                }
            });
        }

        updateInvisibleToggle();

        //<editor-fold desc="Atualiza imagens perfil">
        profilePhotoUrl = ApiRequests.getInstance().getPhotoUrl();
        getImageLoader().loadImage(profilePhotoUrl, profileImage, R.drawable.person_image_empty_svg);
        //</editor-fold>

        populateAccountList(accounts);
    }

    private void onAccountHeaderBound() {
    }

    /**
     * Detaches the listener before setChecked so restoring the state does not trigger a dialog or
     * a settings write. In the non-classic design, or in classic online-toggle mode 0, the toggle
     * is the invisible switch. Any other classic mode turns it into the forever-online switch.
     */
    private void updateInvisibleToggle() {
        if (invisibleToggle == null) {
            return;
        }

        invisibleToggle.setOnCheckedChangeListener(null);

        if (!TheApp.isClassicDesign() || AppSettings.getOnlineToggleMode() == 0) {
            // modo normal
            invisibleToggle.setChecked(AppSettings.isInvisible());

            if (TheApp.isClassicDesign()) {
                invisibleToggle.setBackgroundResource(R.drawable.btn_invisible_selector);
                invisibleLabel.setText(R.string.item_drawer_invisible);
            }

            invisibleToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // In the non-classic design the toggle only forwards to invisibleCheckbox,
                    // whose listener does the actual work, so the two controls stay in step.
                    if (TheApp.isClassicDesign()) {
                        if (checked) {
                            Analytics.logEvent("mode_invisible_on");
                            DialogFragment dialog = createInvisibleDialog(6016);
                            showDialog(dialog, "invisible_dialog");

                            // Classic invisible mode turns forever-online off directly, since no
                            // forever-online control is bound to this toggle here.
                            AppSettings.setForeverOnline(false, false);
                            SyncHelper.update();
                        }

                        AppSettings.setInvisible(checked, false);
                        ApiRequests.loadInfo(true, checked, null);
                    } else {
                        invisibleCheckbox.setChecked(checked);
                    }
                }
            });

            return;
        }

        // novo toggle
        invisibleToggle.setChecked(AppSettings.isForeverOnline());
        invisibleToggle.setBackgroundResource(R.drawable.btn_online_selector);
        invisibleLabel.setText(R.string.label_profile_online);
        invisibleToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    DialogFragment dialog = MessageDialog.newInstanceWithCancel(6018, 3,
                                                                               TheApp.getAppContext().getString(R.string.label_forever_online),
                                                                               TheApp.getAppContext().getString(R.string.label_forever_online_hint),
                                                                               TheApp.getAppContext().getString(R.string.button_ok), false, null, 0);
                    dialog.setCancelable(true);
                    showDialog(dialog, "tag_dialog_forever_online");

                    // Enabling forever-online clears the invisible setting, keeping the two modes
                    // exclusive.
                    AppSettings.setInvisible(false, false);
                }

                AppSettings.setForeverOnline(checked, false);
                SyncHelper.update();
            }
        });
    }

    /**
     * Static so other screens can show the same invisible-mode dialog with their own request code.
     */
    public static DialogFragment createInvisibleDialog(int requestCode) {
        DialogFragment dialog = MessageDialog.newInstanceWithCancel(requestCode, 3,
                                                                   TheApp.getAppContext().getString(R.string.label_invisible_mode),
                                                                   TheApp.getAppContext().getString(R.string.label_promo_invisible),
                                                                   TheApp.getAppContext().getString(R.string.button_ok), false, null, 0);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Resets both the in-memory badge value and the stored per-day count.
     */
    private void clearPendingCount() {
        unreadCount = 0;
        AppSettings.clearBirthdaysCount();
    }

    /**
     * Populates the account list with the other accounts, followed by the "add account" item.
     */
    private void populateAccountList(List<VKApiUserFull> accounts) {
        // Rebuilt from scratch each time: one image per account other than the active one, then
        // the add item as the last child, which bindAddAccountButton relies on.
        accountListView.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(this);

        // conta logada no momento no app
        String activeAccount = ApiRequests.getInstance().getAccountId();
        for (VKApiOwner user : accounts) {
            if (TextUtils.equals(activeAccount, String.valueOf(user.id))) {
                continue;
            }

            View itemView = inflater.inflate(R.layout.list_item_account, accountListView, false);
            ImageView view = (ImageView) itemView;

            // The 100 px photo is used on screens at density level 2 or higher when it exists, and
            // the 50 px photo otherwise.
            String photo = DisplayUtils.getDensityLevel(1) >= 2 && user.photo_100 != null
                    ? user.photo_100
                    : user.photo_50;

            getImageLoader().loadImage(photo, view, R.drawable.person_image_empty_small_svg);

            final String accountId = String.valueOf(user.id);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switching order: clear the old account's data, select and reload the new
                    // one, then rebind the header. The rebind rebuilds this list without the new
                    // active account, so bindAddAccountButton must run after it to reach the new
                    // add item. The profile data refresh comes last.
                    TheApp.clearAccountData();

                    ApiRequests.getInstance().setAccount(accountId);
                    TheApp.reloadAccountData();

                    profileId = ApiRequests.getInstance().getAccountId();
                    accountListOpen = false;
                    onAccountHeaderBound();
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    bindAccountHeader();
                    showLoggedAsMessage();
                    refreshCurrentFragment();

                    bindAddAccountButton();

                    refreshProfileData();
                }
            });

            accountListView.addView(itemView);
        }

        View itemView = inflater.inflate(R.layout.list_item_account_add, accountListView, false);
        accountListView.addView(itemView);
    }

    private void bindAddAccountButton() {
        if (accountListView == null) {
            return;
        }
        // Assumes the last child is the add item, which populateAccountList always appends last.
        View addAccountButton = accountListView.getChildAt(accountListView.getChildCount() - 1);
        addAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                Intent intent = IntentFactory.getAddAccountIntent(false);
                // The reply arrives in onActivityResult with code 10023.
                startActivityForResult(intent, 10023);
            }
        });
    }

    private void showLoggedAsMessage() {
        // The label is a format string receiving the active account name.
        String message = String.format(TheApp.getAppContext().getString(R.string.label_logged_as), ApiRequests.getInstance().getAccountName());
        new com.github.mrengineer13.snackbar.SnackBar.Builder(
                TheApp.getAppContext(), findViewById(R.id.snack_container))
                .withMessage(message)
                .withDuration((short) 2000)
                .withVisibilityChangeListener(snackbarCallback)
                .show();
    }

    private void showRateDialog() {
        // rate dialog
        DialogFragment dialog = MessageDialog.newInstanceWithCancel(6008,
                                                                   4,
                                                                   TheApp.getAppContext().getString(R.string.label_rate),
                                                                   TheApp.getAppContext().getString(R.string.label_rate_hint),
                                                                   TheApp.getAppContext().getString(R.string.button_rate),
                                                                   true, null, 0);
        // Not cancelable, and marked shown as soon as it is displayed, so it appears at most once.
        // Confirming it is handled in onConfirm under 6008.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "rating_dialog");
        AppSettings.setRateDialogShown(true, false);
    }

    private void showHoroscopeDialog() {
        // Marked shown before the install check, so the dialog is never offered again even when it
        // is skipped here.
        AppSettings.setHoroscopeDialogShown(true, false);

        if (ClipboardUtils2.isAppInstalled("info.food.cook")) {
            return;
        }

        Analytics.logEvent("feature_widget", "widget_dialog_show_horoscope");

        DialogFragment dialog = HoroscopeDialog.newInstance();
        dialog.setCancelable(false);
        showDialog(dialog, "horoscope_dialog");
    }

    /**
     * Counts stored birthdays for one day and month off the UI thread and publishes the result to
     * the shared badge.
     */
    private class UnreadCountTask extends AsyncTask<Calendar, Void, Integer> {

        @Override
        protected Integer doInBackground(Calendar... params) {
            Calendar date = params[0];
            // Queries by day of month and Calendar month, which is zero-based.
            Cursor cursor = com.welvevik.vkfree.storage.manager.NewsStorage.queryBirthdays(date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH));
            int count = 0;
            // A null cursor yields 0 and nothing is cached. Otherwise the count is cached under
            // the date's millis and the cursor is closed.
            if (cursor != null) {
                count = cursor.getCount();
                AppSettings.setBirthdaysCount(date.getTimeInMillis(), count);
                cursor.close();
            }

            return count;
        }

        @Override
        protected void onPostExecute(Integer count) {
            // Runs on the UI thread, so the static field and the posted rebind are updated there.
            unreadCount = count;
            scheduleNavRefresh();
        }
    }

    public void requestInfo(boolean refresh) {
        // Info is reloaded at most once per 30000 ms (30 s) unless refresh forces it. The returned
        // tag is kept so showResult can match the reply and onRequestFailed can mute its
        // errors.
        if (refresh || System.currentTimeMillis() - lastInfoLoadTime >= 30000L) {
            if (AppSettings.isInvisible()) {
                // Invisible mode passes true for both flags, and normal mode passes false for
                // both.
                pendingRequestTag = ApiRequests.loadInfo(true, true, commandReceiver);
            } else {
                pendingRequestTag = ApiRequests.loadInfo(false, false, commandReceiver);
            }
        }
    }

    @Override
    public void showResult(String requestId, Object result) {
        // Replies to any other request are ignored. A matching reply replaces the shared info for
        // all drawer screens and restarts the 30 s window.
        if (TextUtils.equals(pendingRequestTag, requestId)) {
            sharedInfo = (VKApiInfo) result;
            lastInfoLoadTime = System.currentTimeMillis();

            scheduleNavRefresh();
        }
    }

    @Override
    public void onConfirm(int requestCode, Object data) {
        switch (requestCode) {
            case 6008:
                // The dialog's data is passed to rateApp as an Integer. The list is then rebuilt
                // with afterRate true so the rate item disappears at once.
                IntentFactory.rateApp(this, (Integer) data);

                rebuildNavItems(true);
                break;
            // Confirming the forever-online or invisible explanation needs no action, because the
            // setting was already stored when the box was checked.
            case 6018:
            case 6016:
                // pass
                break;
            default:
                super.onConfirm(requestCode, data);
                break;
        }
    }

}
