/*
 * Base activity that ties a floating action button, a swipe-to-refresh layout, a snackbar and an
 * auto-hiding header to a presenter fragment. onCreate loads the layout, reads the FAB margins and
 * sets the duration of all six FAB animations. onPostCreate then sets up the refresh layout and
 * registers the header bar for hide/show animation, and onResume pushes the action bar height into
 * the spinner offset and the presenter. Scroll events reach onScrolled2, which toggles
 * actionBarVisible and, through setChildrenVisible, hides or shows the FAB, the header views and
 * the spinner offset. The FAB is placed by its bottom margin, which the slide animations, the
 * snackbar callback and the immediate show/hide methods all write, while fabState and fabShown
 * record the state it was last put in.
 */
package com.welvevik.vkfree.ui;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.refresh.SwipeRefreshLayout;
import com.welvevik.vkfree.ui.view.MultiSwipeRefreshLayout;
import com.faizmalkani.floatingactionbutton.FloatingActionButton;

import com.welvevik.vkfree.ui.ResourceHelper;
import util.HeaderScrollCallback;
import util.DisplayUtils;

import java.util.ArrayList;

public abstract class BaseFabRefreshActivity extends CommandActivity implements MultiSwipeRefreshLayout.CanChildScrollUpCallback, HeaderScrollCallback {

    protected static final TypeEvaluator argbEvaluator = new ArgbEvaluator();
    protected BookmarkListFragment presenter;
    protected SwipeRefreshLayout swipeRefresh;
    protected Handler handler;
    protected int baseOffset;
    protected int progressColor;
    protected int progressOffset;
    protected ArrayList<View> animatedViews = new ArrayList<View>();
    protected FloatingActionButton fab;
    protected int fabBottomMargin;
    protected int snackbarHeight;
    protected int fabHideDistance;
    protected boolean fabShown;
    protected boolean snackbarShowing;
    protected View shadowView;
    protected ObjectAnimator fabAnimator;
    protected boolean autoHideEnabled = false;
    protected boolean actionBarVisible = true;
    protected int scrollAccumulator = 0;
    protected int autoHideSensitivity = 0;
    protected int autoHideMinY = 0;

    /**
     * On phones only, keeps the FAB clear of the snackbar by raising or lowering its bottom margin
     * by snackbarHeight. snackbarShowing also stops setChildrenVisible from toggling the FAB while
     * a snackbar is up. Both move animations are cancelled before a new one starts, so the two
     * never fight over the margin.
     */
    protected com.github.mrengineer13.snackbar.SnackBar.OnVisibilityChangeListener snackbarCallback = new com.github.mrengineer13.snackbar.SnackBar.OnVisibilityChangeListener() {

        @Override
        public void onShow(int event) {
            if (!TheApp.isTablet()) {
                snackbarShowing = true;
                if (fab != null && !fab.isHidden()) {
                    fabMoveUpAnim.cancel();
                    fabMoveDownAnim.cancel();
                    fab.startAnimation(fabMoveUpAnim);
                }
            }
        }

        @Override
        public void onHide(int event) {
            if (!TheApp.isTablet()) {
                snackbarShowing = false;
                // The FAB is moved back down only when the hide event code is 0; for any other
                // code the margin stays raised.
                if (event == 0
                        && fab != null
                        && !fab.isHidden()) {
                    fabMoveUpAnim.cancel();
                    fabMoveDownAnim.cancel();
                    fab.startAnimation(fabMoveDownAnim);
                }
            }
        }
    };

    /**
     * Set to 1 by the show methods, 0 by the hide methods and back to -1 by fadeOutFab. Each show
     * or hide call returns at once if the state already matches, so a repeated call does not
     * restart its animation.
     */
    protected int fabState = -1;

    protected Animation fabMoveUpAnim = new Animation() {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
            // Raises the margin from fabBottomMargin to fabBottomMargin + snackbarHeight, for
            // example from 16 to 64 with a 48 px snackbar, reaching 40 halfway through.
            int margin = fabBottomMargin + (int) (snackbarHeight * interpolatedTime);
            lp.bottomMargin = margin;
            fab.setLayoutParams(lp);
        }
    };
    protected Animation fabMoveDownAnim = new Animation() {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
            int margin = fabBottomMargin + (int) (snackbarHeight * (1f - interpolatedTime));
            lp.bottomMargin = margin;
            fab.setLayoutParams(lp);
        }
    };
    protected Animation fabShowAnim = new Animation() {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
            // Runs from the hidden margin (fabBottomMargin + fabHideDistance - contentHeight) at t
            // = 0 down to fabBottomMargin at t = 1. fabHideAnim below is the exact reverse, and
            // hideFabImmediately jumps straight to that hidden value.
            int margin = fabBottomMargin + (int) ((fabHideDistance - contentHeight) * (1 - interpolatedTime));
            lp.bottomMargin = margin;
            fab.setLayoutParams(lp);
        }
    };
    protected Animation fabHideAnim = new Animation() {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
            int margin = fabBottomMargin + (int) ((fabHideDistance - contentHeight) * interpolatedTime);
            lp.bottomMargin = margin;
            fab.setLayoutParams(lp);
        }
    };
    protected Animation fadeOutAnim = new Animation() {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            fab.setAlpha(1 - interpolatedTime);
            // The exact float comparison holds at the last frame, where the interpolated time
            // reaches 1, so the FAB stops taking layout visibility only after it is fully
            // transparent.
            if (interpolatedTime == 1.0f) {
                fab.setVisibility(View.INVISIBLE);
            }
        }
    };
    protected Animation fadeInAnim = new Animation() {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            fab.setAlpha(interpolatedTime);
            // Makes the FAB visible on the first frame, before its alpha rises from 0.
            if (interpolatedTime == 0.0f) {
                fab.setVisibility(View.VISIBLE);
            }
        }
    };

    // Vertical distance from the FAB's resting position up to the header bar image.
    private void computeFabOffset() {
        // For example: screen 1920, header image 400, half of a 56 px FAB = 28, margin 32, status
        // bar 72 and navigation bar 144 give 1920 - 400 - 28 - 32 - 72 - 144 = 1244.
        // fabBottomMargin must be read before this runs, which is why onCreate sets it first.
        fabHideDistance = DisplayUtils.getScreenHeight()
                - TheApp.getContext().getResources().getDimensionPixelSize(R.dimen.header_bar_image_height)
                - TheApp.getContext().getResources().getDimensionPixelSize(R.dimen.fab_size) / 2
                - fabBottomMargin;
        fabHideDistance -= DisplayUtils.getStatusBarHeight();
        fabHideDistance -= DisplayUtils.getNavigationBarHeight();
    }

    protected void setActionBarVisible(boolean visible) {
        if (visible == actionBarVisible) {
            return;
        }
        // The field is set before setChildrenVisible runs because updateSwipeLayout, called from
        // there, reads actionBarVisible to pick the spinner offset.
        actionBarVisible = visible;
        setChildrenVisible(actionBarVisible);
    }

    public void dismissSnackbar() {
        final View decorView = findViewById(R.id.snack_container);
        if (decorView != null) {
            // Clears the snackbar through a new SnackBar bound to the same container view rather
            // than through a held reference.
            com.github.mrengineer13.snackbar.SnackBar snackbar = new com.github.mrengineer13.snackbar.SnackBar(TheApp.getContext(), decorView);
            snackbar.clear();
            snackbarShowing = false;
            if (!TheApp.isTablet()) {
                if (fab != null && !fab.isHidden() && fabShown) {
                    // Only a FAB last shown through a show method (state 1) is moved back down. It
                    // is stopped and set fully opaque first, so an interrupted fade does not leave
                    // it faded.
                    if (fabState == 1) {
                        fab.clearAnimation();
                        fab.setAlpha(1f);
                        fab.startAnimation(fabMoveDownAnim);
                    }
                }
            }
        }
    }

    public void enableAutoHide() {
        autoHideEnabled = true;
        // Both values come from dimension resources in pixels. Until this runs, onScrolled2
        // returns without doing anything.
        autoHideMinY = getResources().getDimensionPixelSize(R.dimen.action_bar_auto_hide_min_y);
        autoHideSensitivity = getResources().getDimensionPixelSize(R.dimen.action_bar_auto_hide_sensivity);
    }

    protected int getProgressOffset() {
        return DisplayUtils.getActionBarHeight(this);
    }

    protected Drawable getFabDrawable() {
        return ResourceHelper.getDrawable(TheApp.getContext(), R.drawable.fab_edit_svg);
    }

    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    public com.github.mrengineer13.snackbar.SnackBar.OnVisibilityChangeListener getSnackbarCallback() {
        return snackbarCallback;
    }

    protected void fadeOutFab() {
        if (!fabShown) {
            return;
        }
        fabState = -1;
        fabShown = false;
        fadeOutAnim.cancel();
        fadeInAnim.cancel();
        // Fades the FAB out without touching fabState's margin. fabState returns to -1 so that a
        // later show or hide call is not skipped.
        fab.startAnimation(fadeOutAnim);
    }

    public void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    protected boolean isSwipeRefreshEnabled() {
        return true;
    }

    protected void showFabImmediately() {
        if (fabState == 1) {
            return;
        }
        fabState = 1;
        // Puts the FAB at its resting margin without animating, then fades it in if it is not
        // already shown.
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
        lp.bottomMargin = fabBottomMargin;
        fab.setLayoutParams(lp);
        fadeInFab();
    }

    protected void showFabAnimated() {
        if (fabState == 1) {
            return;
        }
        fabState = 1;
        // The slide starts from the hidden margin and the FAB is made visible in the same call, so
        // its alpha is left as it was.
        fabShown = true;
        fabShowAnim.cancel();
        fabHideAnim.cancel();
        fab.startAnimation(fabShowAnim);
        fab.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScrolled2(final int y, final int dy) {
        if (!autoHideEnabled) {
            return;
        }
        // dy is clamped to plus or minus autoHideSensitivity so a single fast fling counts for at
        // most one threshold's worth.
        int clampDy = dy;
        if (clampDy > autoHideSensitivity)
            clampDy = autoHideSensitivity;
        if (clampDy < -autoHideSensitivity)
            clampDy = -autoHideSensitivity;
        // Restart accumulating when the scroll direction changes.
        if (Math.signum(clampDy) * Math.signum(scrollAccumulator) < 0) {
            // The product is negative only when both values are non-zero and have opposite signs.
            // For example, with a sensitivity of 20, an accumulator of 30 (scrolling down)
            // followed by dy = -5 resets the accumulator to -5 instead of 25.
            scrollAccumulator = clampDy;
        } else {
            scrollAccumulator += clampDy;
        }
        // Shows the bars near the top (y below autoHideMinY) or after a full threshold of upward
        // scroll; any downward total hides them. For example, with a sensitivity of 20, an
        // accumulator of -5 at y = 500 hides them, and three more steps of -5 reach -20 and show
        // them.
        boolean show = y < autoHideMinY || scrollAccumulator <= -autoHideSensitivity;
        setActionBarVisible(show);
    }

    protected void hideFabImmediately() {
        if (fabState == 0) {
            return;
        }
        fabState = 0;
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
        // The same margin that fabHideAnim reaches at t = 1. Because fadeInFab follows, the FAB
        // can become visible at that position.
        lp.bottomMargin = fabHideDistance - contentHeight + fabBottomMargin;
        fab.setLayoutParams(lp);
        fadeInFab();
    }

    protected void hideFabAnimated() {
        if (fabState == 0) {
            return;
        }
        fabState = 0;
        fabShown = true;
        fabShowAnim.cancel();
        fabHideAnim.cancel();
        fab.startAnimation(fabHideAnim);
        fab.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean canChildScrollUp() {
        // The refresh layout asks this through the CanChildScrollUpCallback. The answer is true
        // only while an attached presenter reports isPlaying.
        return presenter != null && presenter.isPlaying();
    }

    protected boolean isCustomRefresh() {
        return false;
    }

    protected void setChildrenVisible(final boolean visible) {
        // While a snackbar is showing the FAB's hidden state is left alone, so it stays raised
        // above the snackbar.
        if (fab != null && !snackbarShowing) {
            fab.hide(!visible);
        }
        updateSwipeLayout();
        final int count = animatedViews.size();
        for (int i = 0; i < count; i++) {
            final View view = animatedViews.get(i);
            view.animate().cancel();
            if (visible) {
                view.animate().translationY(0).alpha(1)
                        .setDuration(300)
                        .setInterpolator(new DecelerateInterpolator());
            } else {
                // Each view slides up by its own bottom edge, which takes it just off the top,
                // while fading out over 300 ms. Any running animation is cancelled first so the
                // latest direction wins.
                view.animate().translationY(-view.getBottom()).alpha(0)
                        .setDuration(300)
                        .setInterpolator(new DecelerateInterpolator());
            }
        }
    }

    protected void addAnimatedView(View v) {
        // Duplicates are ignored so a view is animated only once per toggle.
        if (!animatedViews.contains(v))
            animatedViews.add(v);
    }

    /** Whether the screen has the navigation drawer (BaseDrawerActivity.setupDrawer asks); screens say it by either name. */
    public boolean hasDrawer() {
        return !isBackEnabled();
    }

    /** Whether the toolbar offers back in place of the drawer (a picker's). */
    public boolean isBackEnabled() {
        return false;
    }

    public boolean isDrawerEnabled() {
        // Gives the same answer as hasDrawer, so overriding isBackEnabled changes both.
        return hasDrawer();
    }

    /** Set by a screen whose back press popped its back stack. */
    protected boolean backStackPopped;

    protected void requestRefresh() {
        if (presenter != null) {
            // The refresh request reaches the presenter as onPlaybackPaused; with no presenter
            // attached it does nothing.
            presenter.onPlaybackPaused();
        }
    }

    protected void applyPresenterOffset(int offset) {
        if (presenter != null) {
            presenter.onProgressChanged(offset);
        }
    }

    protected void setProgressOffset(final int offset) {
        // The stored offset takes effect on the spinner only while the action bar is visible; see
        // updateSwipeLayout.
        progressOffset = offset;
        updateSwipeLayout();
    }

    protected void fadeInFab() {
        if (fabShown) {
            return;
        }
        fabShown = true;
        fadeOutAnim.cancel();
        fadeInAnim.cancel();
        fab.startAnimation(fadeInAnim);
    }

    public void showSnackbar(String text) {
        // Passing snackbarCallback here is what makes the FAB move up and down with this snackbar.
        // The duration is 2000 ms.
        new com.github.mrengineer13.snackbar.SnackBar.Builder(TheApp.getContext(), findViewById(R.id.snack_container))
                .withMessage(text)
                .withDuration((short) 2000)
                .withVisibilityChangeListener(snackbarCallback)
                .show();
    }

    @Override
    protected void onInvisibleDialogClosed() {
        stopRefreshing();
    }

    public void showRefreshing() {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);
    }

    protected void setupSwipeRefresh() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        if (swipeRefresh == null)
            return;
        final int[] refreshColors = new int[4];
        final TypedArray ta = getTheme().obtainStyledAttributes(new int[]{
                R.attr.colorPrimary,
                R.attr.colorPrimaryDark,
                R.attr.colorAccent,
                R.attr.colorAccentDark,
        });

        // Colors go in reverse order of the theme attributes.
        refreshColors[0] = ta.getResourceId(3, R.color.black);
        // A theme attribute that is not set falls back to black. The TypedArray is recycled as
        // soon as the four IDs are read.
        refreshColors[1] = ta.getResourceId(2, R.color.black);
        refreshColors[2] = ta.getResourceId(1, R.color.black);
        refreshColors[3] = ta.getResourceId(0, R.color.black);
        ta.recycle();
        swipeRefresh.setColorSchemeResources(refreshColors);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Any snackbar is cleared before the refresh starts, which also moves a shown FAB
                // back down.
                dismissSnackbar();
                if (isCustomRefresh()) {
                    showInvisibleModeDialog();
                } else {
                    requestRefresh();
                }
            }
        });
        // The scroll-up callback is registered only on the multi-child layout; a plain
        // SwipeRefreshLayout keeps its own check.
        if (swipeRefresh instanceof MultiSwipeRefreshLayout) {
            ((MultiSwipeRefreshLayout) swipeRefresh).setCanChildScrollCallback(this);
        }
    }

    protected void updateProgressOffset() {
        // The action bar height goes both to the spinner offset and to the presenter, so the two
        // stay aligned after each resume.
        final int offset = getProgressOffset();
        setProgressOffset(offset);
        applyPresenterOffset(offset);
    }

    protected void updateSwipeLayout() {
        if (swipeRefresh != null) {
            if (actionBarVisible) {
                // When the bar is visible, the spinner comes to rest below it, for example 168 +
                // 24 = 192 px for a 168 px bar and a 24 px extra offset; when hidden it rests at
                // 0.
                swipeRefresh.setProgressViewOffset(false, 0, progressOffset + TheApp.getContext().getResources().getDimensionPixelSize(R.dimen.progress_top_offset));
            } else {
                swipeRefresh.setProgressViewOffset(false, 0, 0);
            }
            // The shadow view is hidden on every update whenever a refresh layout exists, whatever
            // the bar's state.
            if (shadowView != null)
                shadowView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen height and bar heights change with rotation, so the hide distance is measured
        // again.
        computeFabOffset();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, and fabBottomMargin must be read
        // before computeFabOffset uses it.
        setContentView(getLayoutResId());
        shadowView = findViewById(R.id.shadow);
        fabBottomMargin = TheApp.getContext().getResources().getDimensionPixelOffset(R.dimen.fab_bottom_margin);
        computeFabOffset();
        fabShowAnim.setDuration(300);
        fabHideAnim.setDuration(300);
        fabMoveUpAnim.setDuration(300);
        fabMoveDownAnim.setDuration(300);
        fadeOutAnim.setDuration(300);
        fadeInAnim.setDuration(300);
        snackbarHeight = TheApp.getContext().getResources().getDimensionPixelOffset(R.dimen.snackbar_min_height);
        fab = (FloatingActionButton) findViewById(R.id.fabbutton);
        // The drawable is set only when the layout has a FAB; the animations and show/hide methods
        // assume one exists when they run.
        if (fab != null) {
            fab.setDrawable(getFabDrawable());
        }
        handler = new Handler();
        baseOffset = getColorPrimaryDark();
        progressColor = TheApp.getContext().getResources().getColor(R.color.black);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Refresh setup waits for onPostCreate so that the view hierarchy is complete. Subclasses
        // turn it off by overriding isSwipeRefreshEnabled.
        if (isSwipeRefreshEnabled()) {
            setupSwipeRefresh();
            updateSwipeLayout();
        }
        // The header bar is registered here so that setChildrenVisible slides it away together
        // with the FAB.
        addAnimatedView(findViewById(R.id.headerbar));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateProgressOffset();
    }

    @Override
    protected void onInvisibleModeDismissed() {
        // Closing the invisible-mode dialog still runs the normal refresh path, unlike
        // onInvisibleDialogClosed, which only stops the spinner.
        requestRefresh();
    }
}
