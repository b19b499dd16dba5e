/*
 * Shows one photo album as a collapsing image header, with the album title and photo count, above
 * a PhotosFragment that lists the photos, either as an album or, for ACTION_PICK intents, as a
 * picker. onCreate reads the album and optional photo from the intent, computes header geometry
 * through updateHeaderLayout, and creates or reattaches the fragment, which also becomes the
 * presenter. As the content scrolls, onScrolled2 fades and shifts the header and moves the title
 * and subtitle between start and collapsed positions precomputed by updateHeaderLayout.
 * onCoverChanged, onPhotoDeleted and showResult update mAlbum and rebind the header views; outside
 * pick mode the album is returned to the caller as the activity result on close.
 */
package com.welvevik.vkfree.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.view.HeaderHost;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPhotoAlbum;

import api.ApiRequests;
import api.IntentFactory;
import app.ui.fragment.BaseFragment;
import app.ui.fragment.PhotosFragment;
import graphics.IconLoader;
import net.ApiRequest;
import util.DisplayUtils;
import util.HeaderScrollCallback;

public class PhotoAlbumActivity extends BaseFabRefreshActivity implements HeaderHost, HeaderScrollCallback {

    private VKApiPhotoAlbum mAlbum;
    private PhotosFragment mAlbumFragment;

    /**
     * Key of the album request started by subscribeAlbumUpdates; showResult ignores responses
     * whose key differs.
     */
    private String mKey;
    private boolean mPickMode;

    /**
     * Set to 0 in onCreate; it is added to the toolbar and navdrawer top margins and to
     * mCollapsedTop.
     */
    private int mTopInset;

    private ImageView mHeaderImage;
    private View      mHeaderBar;
    private TextView  mTitleView;
    private TextView  mSubtitleView;
    private View      mShadowTop;
    private View      mShadowBottom;

    /**
     * mHeaderHeight is the expanded header height, mCollapsedTop the height at which collapsing
     * stops, and mScrollOffset the negated, clamped scroll from onScrolled2.
     */
    private int mHeaderHeight;
    private int mCollapsedTop;
    private int mScrollOffset;

    /**
     * Start values are the title translation at factor 0; deltas are added in proportion to the
     * collapse factor, reaching their full value when fully collapsed.
     */
    private float mTitleStartX;
    private float mTitleStartY;
    private float mTitleDeltaX;
    private float mTitleDeltaY;

    private float mSubtitleStartX;
    private float mSubtitleStartY;
    private float mSubtitleDeltaX;
    private float mSubtitleDeltaY;

    /**
     * Used only to measure font metrics at the two title sizes in updateHeaderLayout.
     */
    private TextPaint mTitlePaint;

    @Override
    protected Drawable getFabDrawable() {
        return IconLoader.getDrawable(TheApp.getInstance(), R.drawable.fab_add_svg);
    }

    @Override
    protected int getProgressOffset() {
        // Reports the expanded header height as the progress offset.
        return mHeaderHeight;
    }

    @Override
    public boolean hasCollapsingHeader() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_photo_album;
    }

    @Override
    protected BaseFragment createContentHandler() {
        // Returns the fragment assigned in onCreate.
        return mAlbumFragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the header geometry fields; the title and subtitle pick up the new values at
        // the next onScrolled2 call.
        updateHeaderLayout();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        mTopInset = 0;
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.header_bar_image_height);
        mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTitlePaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));

        // Must run before the title translations below, which read the start positions this call
        // computes.
        updateHeaderLayout();

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (shouldApplyTheme()) {
            themeManager.setStatusBarColor(getColorPrimaryDark());
        }

        mAlbum = getIntent().getParcelableExtra("extra.album");
        VKApiPhoto photo = getIntent().getParcelableExtra("extra.photo");

        // toolbar
        mHeaderBar = findViewById(R.id.header_bar);
        mTitleView = (TextView) mHeaderBar.findViewById(R.id.header_title);
        mSubtitleView = (TextView) mHeaderBar.findViewById(R.id.header_subtitle);
        mHeaderImage = (ImageView) mHeaderBar.findViewById(R.id.header_image);
        mShadowTop = mHeaderBar.findViewById(R.id.header_shadow_top);
        mShadowBottom = mHeaderBar.findViewById(R.id.header_shadow_bottom);

        mTitleView.setTranslationX(mTitleStartX);
        mTitleView.setTranslationY(mTitleStartY);
        mTitleView.setPivotX(0);
        mTitleView.setPivotY(0);

        mSubtitleView.setTranslationX(mSubtitleStartX);
        mSubtitleView.setTranslationY(mSubtitleStartY);

        // Pick mode is chosen from the intent action and decides both the fragment type and
        // whether the add button is shown.
        mPickMode = Intent.ACTION_PICK.equals(getIntent().getAction());
        // On first creation the fragment is built and added under the tag "AlbumFragment"; after
        // recreation the existing one is found by that same tag, so the two tags must match.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (mPickMode) {
                mAlbumFragment = PhotosFragment.newPhotoPickerInstance(mAlbum, photo);
            } else {
                mAlbumFragment = PhotosFragment.newAlbumInstance(
                        mAlbum,
                        photo,
                        getIntent().getBooleanExtra("extra.can_edit", ApiRequests.getInstance().isCurrentUser(mAlbum.owner_id)),
                        getIntent().getBooleanExtra("extra.add_photos", false)
                );
            }

            transaction.add(R.id.fragment, mAlbumFragment, "AlbumFragment");
            transaction.commit();
        } else {
            mAlbumFragment = (PhotosFragment) getSupportFragmentManager().findFragmentByTag("AlbumFragment");
        }

        presenter = mAlbumFragment;

        if (fab != null) {
            if (mPickMode) {
                fab.setVisibility(View.GONE);
            } else {
                // The add button shows when the album allows uploads, or when the current user
                // owns it and its id is positive.
                boolean addVisibility =
                        mAlbum.can_upload || (ApiRequests.getInstance().isCurrentUser(mAlbum.owner_id) && mAlbum.id > 0);

                fab.setVisibility(addVisibility ? View.VISIBLE : View.GONE);
                fab.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (presenter != null) {
                            presenter.onPlaybackStarted();
                        }
                    }
                });

            }
        }


        mHeaderImage = (ImageView) findViewById(R.id.header_image);
        mHeaderImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A cover photo opens the viewer directly; otherwise a positive thumb_id builds an
                // owner_thumb key, e.g. owner 5 and thumb 7 give "5_7".
                if (mAlbum.coverPhoto != null) {
                    startActivity(IntentFactory.getPhotoViewerIntent(null, null, mAlbum.coverPhoto, 0));
                } else if (mAlbum.thumb_id > 0) {
                    startActivity(IntentFactory
                            .getPhotoIntent(mAlbum.owner_id + "_" + mAlbum.thumb_id));
                }
            }
        });

        bindAlbumViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        setupCloseToolbar();
        setTitle(null);
    }

    @Override
    protected void onBeforeClose() {
        // In pick mode no album result is set.
        if (!mPickMode) {
            returnAlbumResult();
        }
    }

    private void updateHeaderLayout() {
        // mCollapsedTop is the action bar height plus the top inset, so the header stops
        // collapsing just under the toolbar.
        int actionBarSize = DisplayUtils.getActionBarHeight(this);
        mCollapsedTop = actionBarSize;

        View toolbar = getToolbar();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        layoutParams.topMargin = mTopInset;
        toolbar.setLayoutParams(layoutParams);

        mCollapsedTop += mTopInset;

        View navDrawer = findViewById(R.id.navdrawer);
        if (navDrawer != null) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) navDrawer.getLayoutParams();
            mlp.topMargin = mTopInset;
            navDrawer.setLayoutParams(mlp);
        }

        View shadowTop = findViewById(R.id.header_shadow_top);
        if (shadowTop != null) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) shadowTop.getLayoutParams();
            // The top shadow covers the inset plus the collapsed area.
            mlp.height = mTopInset + mCollapsedTop;
            shadowTop.setLayoutParams(mlp);
        }

        // The title is measured at 24dp for the expanded size and at 20dp for the collapsed size;
        // the collapsed height uses ascent plus descent to center it in the action bar.
        mTitlePaint.setTextSize(DisplayUtils.dpToPx(24));
        float heightBig = Math.abs(mTitlePaint.getFontMetrics().bottom);

        mTitlePaint.setTextSize(DisplayUtils.dpToPx(20));
        float heightSmall = Math.abs(mTitlePaint.getFontMetrics().ascent) + Math.abs(mTitlePaint.getFontMetrics().descent);

        float toolbarHeight = TheApp.getInstance().getResources().getDimension(R.dimen.header_bar_min_height);
        float scale = DisplayUtils.dpToPx(30);

        // start positions in the expanded header and the shift applied when fully collapsed
        mTitleStartX = toolbarHeight * 0.5f;
        mTitleStartY = -scale;
        mTitleDeltaX = toolbarHeight * 0.5f;
        // Moves the title from its expanded spot to the vertical middle of the collapsed bar,
        // combining the header travel (mHeaderHeight - mCollapsedTop), the expanded text bottom,
        // the centering gap (actionBarSize - heightSmall) / 2 and the 30dp start offset.
        mTitleDeltaY = -(mHeaderHeight - mCollapsedTop - heightBig + (actionBarSize - heightSmall) * 0.5f - scale);

        mSubtitleStartX = toolbarHeight * 0.5f;
        mSubtitleStartY = 0;
        mSubtitleDeltaX = toolbarHeight * 0.5f;
        // The subtitle travels the full header distance minus the 30dp offset.
        mSubtitleDeltaY = -(mHeaderHeight - mCollapsedTop - scale);
    }

    private void returnAlbumResult() {
        Intent data = new Intent();
        data.putExtra("extra.album", mAlbum);
        // type 1: the album is shown again, with its changes
        data.putExtra("extra.result_type", 1);
        setResult(Activity.RESULT_OK, data);
    }


    private void bindAlbumViews() {
        mTitleView.setText(mAlbum.title);
        // The subtitle shows the photo count with a plural form chosen by mAlbum.size.
        mSubtitleView.setText(TheApp.getInstance().getResources().getQuantityString(R.plurals.plural_photo, mAlbum.size, mAlbum.size));

        // Loads the cover at size 'x' or the closest smaller size, with a default background until
        // it loads.
        getImageLoader().displayImage(mAlbum.photo.getImageUrlByTypeEqualOrLowerThan('x'), mHeaderImage, R.drawable.bg_default_image);
        // Closed albums get a lock icon after the count; otherwise any earlier icon is cleared.
        if (mAlbum.isClosed()) {
            mSubtitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_g_svg, 0);
        } else {
            mSubtitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    public void onCoverChanged(final VKApiPhoto photo) {
        if (mAlbum == null) {
            return;
        }

        // Only the cover source is replaced; the header is rebound afterwards on the view's
        // message queue.
        mAlbum.photo = photo.src;

        mHeaderImage.post(new Runnable() {

            @Override
            public void run() {
                bindAlbumViews();
            }
        });
    }

    public void onPhotoDeleted() {
        if (mAlbum == null) {
            return;
        }

        // Decrements the count kept in the album, e.g. 10 becomes 9, and the rebind shows the new
        // plural text.
        mAlbum.size -= 1;

        mHeaderImage.post(new Runnable() {

            @Override
            public void run() {
                bindAlbumViews();
            }
        });
    }

    @Override
    public void showResult(String key, Object data) {
        // Only the response to the request started in subscribeAlbumUpdates is handled. A null
        // result is ignored and the current album is kept.
        if (TextUtils.equals(mKey, key)) {
            VKApiPhotoAlbum album = (VKApiPhotoAlbum) data;
            if (album == null) {
                return;
            }
            // The fetched album replaces the current one in the fragment as well, so both display
            // the same data.
            mAlbum = album;

            if (mAlbumFragment != null) {
                mAlbumFragment.setAlbum(mAlbum);
            }

            mTitleView.post(new Runnable() {

                @Override
                public void run() {
                    bindAlbumViews();
                }
            });
        }
    }

    @Override
    public void onConfirm(int requestCode, Object data) {
        // Only request code 1007 is handled, with data cast to a String key passed to the
        // fragment.
        if (requestCode == 1007 && mAlbumFragment != null) {
            mAlbumFragment.openAlbumFromKey((String) data);
        }
    }

    @Override
    public void onCancel2(int requestCode, Object data) {

    }

    @Override
    public void onRequestFailed(String key, ExceptionWithErrorCode e, ApiRequest<?> request) {

    }

    public void subscribeAlbumUpdates() {
        // The returned key is kept so showResult can match the album response.
        mKey = ApiRequests.getAlbum(String.valueOf(mAlbum.owner_id), String.valueOf(mAlbum.id), commandReceiver);
    }

    @Override
    public void onScrolled2(int scroll, int dy) {
        // Collapse distance: scroll is clamped to height, so with mHeaderHeight 300 and
        // mCollapsedTop 56 any scroll above 244 counts as 244.
        int height = mHeaderHeight - mCollapsedTop;
        int finalScroll = scroll > height ? height : scroll;
        int diff = finalScroll;

        mScrollOffset = -finalScroll;
        // factor runs from 0 expanded to 1 collapsed; a scroll of 122 of 244 gives factor 0.5 and
        // alpha 0.5.
        float factor = (float) diff / (float) height;
        float transparency = 1 - factor;

        mHeaderImage.setAlpha(transparency);
        // The image moves down at half the scroll speed while the bar moves up, giving a parallax
        // effect.
        mHeaderImage.setTranslationY(-mScrollOffset * 0.5f);
        mShadowTop.setTranslationY(-mScrollOffset * 0.45f);

        mShadowTop.setAlpha(transparency);
        mShadowBottom.setAlpha(transparency);

        // The title shrinks from full size to 80% as factor goes from 0 to 1; at factor 0.5 it is
        // at 90%.
        float factor2 = 1.0f - 0.2f * factor;

        mTitleView.setScaleX(factor2);
        mTitleView.setScaleY(factor2);
        mTitleView.setTranslationX(mTitleStartX + mTitleDeltaX * factor);
        // Subtracting mScrollOffset cancels the header bar's own upward shift, so the title
        // follows only its start-plus-delta path.
        mTitleView.setTranslationY(mTitleStartY + mTitleDeltaY * factor - mScrollOffset);

        mSubtitleView.setAlpha(transparency);
        mSubtitleView.setTranslationX(mSubtitleStartX + mSubtitleDeltaX * factor);
        mSubtitleView.setTranslationY(mSubtitleStartY + mSubtitleDeltaY * factor - mScrollOffset);

        // Shifts the whole header bar up by the clamped scroll.
        mHeaderBar.setTranslationY(mScrollOffset);
    }

    @Override
    public int getHeaderScrollOffset() {
        // Positive distance the header has collapsed, from 0 to mHeaderHeight - mCollapsedTop.
        return -mScrollOffset;
    }

    @Override
    public int getHeaderHeight() {
        return mHeaderHeight;
    }
}
