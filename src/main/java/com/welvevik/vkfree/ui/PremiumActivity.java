/*
 * Runs an in-app store screen: it lists paid features with their prices or purchased state, starts
 * purchases, and animates a tall header that shrinks and fades as the list scrolls. onCreate binds
 * the views, precomputes the title animation in layoutHeader and connects to BillingManager. When
 * onBillingConnected reports the matching session, LoadPurchasesTask syncs purchases and history
 * before populateProducts builds the rows. A row click or the super pack runs PurchaseTask, which
 * launches the returned PendingIntent under REQUEST_PURCHASE, and onActivityResult hands the
 * outcome to handlePurchaseResult to verify and rebuild the list. mBillingSessionId is shared by
 * every billing task and is reset to -1 in onDestroy.
 */
package com.welvevik.vkfree.ui;

import android.app.Activity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import util.Analytics;
import api.IntentFactory;
import com.welvevik.vkfree.inapp.BillingListener;
import com.welvevik.vkfree.inapp.BillingManager;
import com.welvevik.vkfree.inapp.PurchaseHistoryTask;
import com.welvevik.vkfree.inapp.PurchaseRequest;
import com.welvevik.vkfree.inapp.PurchaseSyncTask;
import com.welvevik.vkfree.inapp.PurchaseVerifier;
import app.dialog.MessageDialog;
import com.welvevik.vkfree.ui.adapter.ProductItem;
import com.welvevik.vkfree.ui.adapter.ProductViewHolder;
import com.welvevik.vkfree.ui.view.ScrollViewExt;
import com.welvevik.vkfree.utils.DeviceUtils;
import util.DisplayUtils;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.FontUtils;
import util.Logger;
import com.welvevik.vkfree.utils.ScrollListenerProvider;
import com.welvevik.vkfree.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

public class PremiumActivity extends BaseFabRefreshActivity implements BillingListener, ProductViewHolder.ProductClickListener,
        ScrollListenerProvider {

    /**
     * Request code that marks the billing flow result; onActivityResult handles it here and passes
     * every other code to the superclass.
     */
    private static final int REQUEST_PURCHASE = 10101;

    private LayoutInflater mInflater;
    private TextView mHeaderTitle;
    private TextView mBonusButton;
    private ImageView mHeaderImage;
    private View mHeaderBg;
    private View mHeaderShadow;
    private View mLoading;
    /**
     * Window top inset. On API 19+ layoutHeader adds it to the collapsed bar height, and
     * populateProducts subtracts it when sizing the filler view.
     */
    private int mTopInset;

    /**
     * Height left visible when the header is fully collapsed: the action bar height from
     * DisplayUtils, plus mTopInset on API 19+.
     */
    private int mStatusBarHeight;
    /**
     * Full expanded header height in pixels. The header can collapse by mHeaderHeight -
     * mStatusBarHeight.
     */
    private int mHeaderHeight;
    private View mHeaderBar;

    /**
     * Title start translation and total travel, set by layoutHeader. onScrollChanged places the
     * title at start + range * progress, with progress running from 0 (expanded) to 1 (collapsed).
     */
    private float mTitleStartX;
    private float mTitleStartY;
    private float mTitleRangeX;
    private float mTitleRangeY;
    private TextPaint mTitlePaint;

    private ScrollViewExt mScrollView;

    /**
     * Current header offset. It runs from 0 when expanded down to -(mHeaderHeight -
     * mStatusBarHeight) when fully collapsed.
     */
    private int mOffset;

    private LinearLayout mSuperPackContainer;
    private TextView mSuperPackPrice;

    private View mHeaderBarGap;

    private ViewGroup mProductsContainer;
    private View mFakeBarColorView;

    /**
     * Session id returned by BillingManager.connect, or -1 when there is none. Every billing task
     * uses it, and onBillingConnected compares against it to skip callbacks for other sessions.
     */
    private int mBillingSessionId = -1;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_premium;
    }

    @Override
    public boolean hasDrawer() {
        return true;
    }

    @Override
    protected boolean isNavigationEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        // Lets content draw behind the status bar so the header image reaches the top edge.
        // layoutHeader then pushes the toolbar down by the inset to compensate.
        if (DeviceUtils.supportsTranslucentStatusBar()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        mInflater = LayoutInflater.from(this);

        themeManager.setStatusBarColor(TheApp.getInstance().getResources().getColor(R.color.black66));

        mHeaderTitle = (TextView) findViewById(R.id.header_title);
        mFakeBarColorView = findViewById(R.id.fake_bar_color);

        mBonusButton = (TextView) findViewById(R.id.btn_bonus);
        mBonusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("Bonus", "Premium");
                startActivity(IntentFactory.createBonusIntent());
            }
        });
        // Soft glow around the bonus label: 3.34dp radius, no offset, black at alpha 0x33 (about
        // 20%).
        mBonusButton.setShadowLayer(DisplayUtils.dpToPx(3.34f), 0, 0, 0x33000000);

        mScrollView = (ScrollViewExt) findViewById(R.id.scroll_view);
        mScrollView.setListener(this);

        mLoading = findViewById(R.id.loading);
        // Must be read before layoutHeader, which uses it for the toolbar margin and the collapsed
        // height.
        mTopInset = getTopInset();

        final Resources resources = getResources();
        // Loaded before layoutHeader because the title travel is computed from it.
        mHeaderHeight = resources.getDimensionPixelSize(R.dimen.header_bar_premium_height);

        mHeaderBar = findViewById(R.id.header_bar);

        // Used only to measure font metrics in layoutHeader. The typeface must be set first so the
        // measurements match the title's font.
        mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTitlePaint.setTypeface(FontUtils.getTitleTypeface(TheApp.getInstance()));

        layoutHeader();

        mHeaderImage = (ImageView) mHeaderBar.findViewById(R.id.premium_header_image);
        mHeaderBg = mHeaderBar.findViewById(R.id.premium_header_bg);
        mHeaderShadow = mHeaderBar.findViewById(R.id.premium_header_shadow);

        mSuperPackContainer = (LinearLayout) findViewById(R.id.premium_product_super_pack);

        // Resolves the theme's primary colors as resource ids, falling back to black if unset. The
        // TypedArray is recycled right after reading.
        final TypedArray rippleAttributes = getTheme().obtainStyledAttributes(new int[]{
                R.attr.colorPrimary,
                R.attr.colorPrimaryDark,
        });
        final int rippleColorPrimary = rippleAttributes.getResourceId(0, R.color.black);
        final int rippleColorPrimaryDark = rippleAttributes.getResourceId(1, R.color.black);
        rippleAttributes.recycle();

        // Pressed and focused use the dark primary color. The empty state set matches any state,
        // so it must be added last or it would hide the other two.
        final StateListDrawable superPackContainerBackgroundDrawable = new StateListDrawable();
        superPackContainerBackgroundDrawable.addState(new int[]{android.R.attr.state_pressed},
                resources.getDrawable(rippleColorPrimaryDark));
        superPackContainerBackgroundDrawable.addState(new int[]{android.R.attr.state_focused},
                resources.getDrawable(rippleColorPrimaryDark));
        superPackContainerBackgroundDrawable.addState(new int[]{},
                resources.getDrawable(rippleColorPrimary));

        // setBackground only exists from API 16; older releases use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            mSuperPackContainer.setBackground(superPackContainerBackgroundDrawable);

            mHeaderBg.setBackground(
                    getResources().getDrawable(R.drawable.bg_premium_header));
        } else {
            mSuperPackContainer.setBackgroundDrawable(superPackContainerBackgroundDrawable);

            mHeaderBg.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_premium_header));
        }

        mSuperPackContainer.setVisibility(View.GONE);
        // Buying the super pack goes through the same PurchaseTask path as the product rows.
        mSuperPackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseSku(StringUtils.getSuperPackSku());
            }
        });
        mSuperPackPrice = (TextView) mSuperPackContainer.findViewById(R.id.super_pack_price);

        mHeaderBarGap = findViewById(R.id.header_bar_gap);

        mProductsContainer = (ViewGroup) findViewById(R.id.premium_products_container);

        // A gender value of 2 picks the male header image; any other value picks the female one.
        final boolean male = Analytics.getInstance().getGender() == 2;
        mHeaderImage.setImageResource(male ? R.drawable.premium_male : R.drawable.premium_female);

        // Reset before connecting so that a failed connect leaves -1. An ExceptionWithErrorCode
        // shows the billing error row; any other exception is swallowed with no message.
        mBillingSessionId = -1;
        try {
            mBillingSessionId = BillingManager.getInstance().connect(this, this);
        } catch (ExceptionWithErrorCode e) {
            showError(TheApp.getInstance().getString(R.string.label_error_billing_service));
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the whole product list with a single error row. The work is posted to the
     * container's queue, so callers such as billing callbacks do not touch the views directly.
     */
    private void showError(final String label) {
        mProductsContainer.post(new Runnable() {
            @Override
            public void run() {
                mProductsContainer.removeAllViews();
                View view = mInflater.inflate(R.layout.item_premium_error, mProductsContainer, false);
                ((TextView) view.findViewById(R.id.text)).setText(label);
                mProductsContainer.addView(view);
            }
        });
    }

    /**
     * Sets the toolbar margin and fake bar height, then computes the title's start position and
     * travel. It is called from onCreate and again on configuration change. Example with assumed
     * pixels: header 300, collapsed height 80 (56 + 24 inset), big-font bottom 6, small-font
     * height 24, baseline 20 gives mTitleRangeY = -(300 - 80 - 6 + 0.5 * (56 - 24) - 20) = -210.
     */
    private void layoutHeader() {
        mStatusBarHeight = DisplayUtils.getActionBarHeight(this);
        // Keeps the bar height before the inset is added. The title formula uses it to center the
        // small title vertically within the bar itself.
        final int statusBarHeight = mStatusBarHeight;

        Toolbar toolbar = getToolbar();

        // On API 19+ the window extends under the status bar, so the toolbar moves down by the
        // inset and the collapsed area grows to match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            lp.topMargin = mTopInset;
            toolbar.setLayoutParams(lp);

            mStatusBarHeight += mTopInset;
        }

        // The fake bar covers the whole collapsed area, bar plus inset. onScrollChanged shows it
        // only at full collapse.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mFakeBarColorView.getLayoutParams();
        lp.height = mStatusBarHeight;
        mFakeBarColorView.setLayoutParams(lp);

        // Measures the expanded 24sp title's descent below the baseline and the collapsed 20sp
        // title's full height. Both feed mTitleRangeY.
        mTitlePaint.setTextSize(DisplayUtils.spToPx(24f));
        final float titleBigFontBottom = Math.abs(mTitlePaint.getFontMetrics().bottom);
        mTitlePaint.setTextSize(DisplayUtils.spToPx(20f));
        final float titleSmallFontHeight = Math.abs(mTitlePaint.getFontMetrics().ascent) +
                Math.abs(mTitlePaint.getFontMetrics().descent);

        final float toolbarMinHeight = TheApp.getInstance().getResources().getDimension(R.dimen.header_bar_min_height);

        final float titleBaselineTop = DisplayUtils.spToPx(20f);

        // The title starts half the minimum toolbar height from the left. Because the range equals
        // the start, it ends at twice that offset when collapsed.
        mTitleStartX = toolbarMinHeight * 0.5f;
        mTitleStartY = -titleBaselineTop;

        mTitleRangeX = mTitleStartX;
        mTitleRangeY = -(mHeaderHeight - mStatusBarHeight - titleBigFontBottom + 0.5f *
                (statusBarHeight - titleSmallFontHeight) -
                titleBaselineTop);

        mHeaderTitle.setTranslationX(mTitleStartX);
        mHeaderTitle.setTranslationY(mTitleStartY);
        // A top-left pivot makes scaling shrink the title toward its own origin, so translation
        // alone decides where the title sits.
        mHeaderTitle.setPivotX(0);
        mHeaderTitle.setPivotY(0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The title is cleared so that only the animated header title is shown.
        initActionBar();
        setTitle(null);
    }

    @Override
    public void onBillingConnected(int sessionId) {
        // Purchases load only for the session this activity opened. The SKU extra below starts a
        // purchase on any connect callback, in parallel with that load.
        if (mBillingSessionId == sessionId) {
            loadPurchases();
        }

        String sku = getIntent().getStringExtra("com.welvevik.vkfree.ui.EXTRA_SKU");
        if (!TextUtils.isEmpty(sku)) {
            purchaseSku(sku);
        }
    }

    @Override
    public void onBillingError(int sessionId, ExceptionWithErrorCode e) {
        // Any billing error replaces the list with the error row; the session id is not checked.
        showError(TheApp.getInstance().getString(R.string.label_error_billing_service));
    }

    private void loadPurchases() {
        new LoadPurchasesTask().execute();
    }

    /**
     * Launches the billing UI returned by PurchaseTask. Its result comes back through
     * onActivityResult with REQUEST_PURCHASE; a send failure is only logged.
     */
    public void startPurchaseIntent(PendingIntent purchaseIntent) {

        try {
            startIntentSenderForResult(purchaseIntent.getIntentSender(),
                    REQUEST_PURCHASE, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.logException(4096, e, new Object[0]);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PURCHASE) {
            handlePurchaseResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Disconnects before super.onDestroy. The id is reset so that later callbacks no longer
        // match this activity's session.
        BillingManager.getInstance().disconnect(mBillingSessionId, this);
        mBillingSessionId = -1;
        super.onDestroy();
    }

    /**
     * Raw AsyncTask: doInBackground returns the last ExceptionWithErrorCode or null, and
     * onPostExecute casts the result back to that type.
     */
    class LoadPurchasesTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            mLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected ExceptionWithErrorCode doInBackground(Object[] params) {
            // up to two attempts
            int count = 0;
            // Sync and history are retried together. The first failure is logged and the loop runs
            // again; on a second failure count reaches 2 and that exception is returned.
            do {
                try {
                    new PurchaseSyncTask(mBillingSessionId).execute();
                    new PurchaseHistoryTask(mBillingSessionId).execute();
                    return null;
                } catch (ExceptionWithErrorCode e) {
                    Logger.logException(4096, e, new Object[0]);
                    count++;
                    if (count >= 2) {
                        return e;
                    }
                }
            } while (count < 2);

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((ExceptionWithErrorCode) result);
        }

        protected void onResult(ExceptionWithErrorCode e) {
            // Once the activity is finishing the views may be gone, so the result is dropped.
            // Otherwise the spinner is hidden and the list is either rebuilt or the error is
            // handled.
            if (isFinishing()) {
                return;
            }

            mLoading.setVisibility(View.GONE);

            if (e == null) {
                populateProducts();
            } else {
                handleError(e);
            }
        }
    }

    /**
     * RESULT_OK verifies the purchase and then reloads history in the background; CANCELED only
     * logs; any other code shows the purchase error dialog.
     */
    public void handlePurchaseResult(final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            new AsyncTask<Void, Void, ExceptionWithErrorCode>() {
                @Override
                protected void onPreExecute() {
                    showDefaultProgressDialog();
                }

                @Override
                protected ExceptionWithErrorCode doInBackground(Void... params) {
                    try {
                        int count = 0;
                        // Each failure is logged. On the third, count reaches 3 and the exception
                        // is rethrown to the outer catch, which logs it again and returns it.
                        do {
                            try {
                                new PurchaseVerifier(resultCode, data).execute();
                                break;
                            } catch (ExceptionWithErrorCode e) {
                                Logger.logException(4096, e, new Object[0]);
                                count++;
                                if (count >= 3) {
                                    throw e;
                                }
                            }
                        } while (count < 3);

                        // History reloads only after verification succeeds. count is reset so this
                        // step gets its own three attempts.
                        count = 0;
                        do {
                            try {
                                new PurchaseHistoryTask(mBillingSessionId).execute();
                                break;
                            } catch (ExceptionWithErrorCode e) {
                                Logger.logException(4096, e, new Object[0]);
                                count++;
                                if (count >= 3) {
                                    throw e;
                                }
                            }
                        } while (count < 3);

                    } catch (ExceptionWithErrorCode e) {
                        Logger.logException(4096, e, new Object[0]);
                        return e;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(ExceptionWithErrorCode e) {
                    onResult(e);
                }

                protected void onResult(ExceptionWithErrorCode e) {
                    if (isFinishing()) {
                        return;
                    }

                    // Dismissed only when the activity is still alive, unlike PurchaseTask, which
                    // dismisses before its finishing check.
                    dismissProgressDialog();

                    if (e == null) {
                        populateProducts();
                    } else {
                        handleError(e);
                    }
                }
            }.execute();

            // Runs as soon as the task starts, before verification finishes. The list is rebuilt
            // now from local state and again in onResult once verification is done.
            onPurchaseRestored();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            onPurchaseCanceled();
        } else {
            onPurchaseFailed();
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onProductClick(ProductItem item) {
        purchaseSku(item.sku);
    }

    /**
     * Each call starts a separate PurchaseTask. The tag lookup in showDefaultProgressDialog keeps
     * repeated taps from stacking progress dialogs.
     */
    private void purchaseSku(String sku) {
        new PurchaseTask().execute(sku);
    }

    class PurchaseTask extends AsyncTask<String, Void, Object> {

        @Override
        protected void onPreExecute() {
            showDefaultProgressDialog();
        }

        @Override
        protected Object doInBackground(String... params) {
            // Any Throwable is logged and turned into a null result. Only a Bundle counts as
            // success in onPostExecute.
            try {
                String sku = params[0];

                PurchaseRequest request = new PurchaseRequest(mBillingSessionId, sku);
                return request.execute();
            } catch (Throwable e) {
                Logger.logException(4096, e, new Object[0]);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Dismissed before the finishing check so the non-cancelable dialog never outlives the
            // request.
            dismissProgressDialog();

            if (isFinishing()) {
                return;
            }

            if (result instanceof Bundle) {
                Bundle bundle = (Bundle) result;
                // The PendingIntent that launches the billing UI is read from the "shareIntent"
                // key.
                PendingIntent intent = bundle.getParcelable("shareIntent");

                startPurchaseIntent(intent);
            } else {
                // Any result other than a Bundle is cast to ExceptionWithErrorCode and handled as
                // an error, including the null returned after a failure.
                handleError((ExceptionWithErrorCode) result);
            }
        }
    }

    /**
     * Rebuilds the product list from the purchase state held by StringUtils and pads it so the
     * content is at least screen height. It runs after loading, after verification, and on
     * restore.
     */
    private void populateProducts() {
        // Resets the gap under the header to the full header height; requestLayout below applies
        // the change.
        mHeaderBarGap.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.header_bar_premium_height);

        mSuperPackContainer.setVisibility(View.GONE);

        if (StringUtils.isPremiumUser()) {
            mBonusButton.setVisibility(View.GONE);
        } else {
            mBonusButton.setVisibility(View.VISIBLE);
        }

        mHeaderBarGap.requestLayout();

        final ArrayList<ProductItem> products = new ArrayList<>();
        products.add(new ProductItem(StringUtils.getAdRemovalSku(), StringUtils.isAdRemovalPurchased(false), false,
                R.string.premium_product_title_ad_removal, R.string.premium_product_description_ad_removal));
        products.add(new ProductItem(StringUtils.getMultiUserSku(), StringUtils.isMultiUserPurchased(false), true,
                R.string.premium_product_title_multi_user, R.string.premium_product_description_multi_user));
        products.add(new ProductItem(StringUtils.getPasswordProtectionSku(), StringUtils.isPasswordProtectionPurchased(false), true,
                R.string.premium_product_title_password_protection, R.string.premium_product_description_password_protection));
        products.add(new ProductItem(StringUtils.getThemesSku(), StringUtils.isThemesPurchased(false), true,
                R.string.premium_product_title_themes, R.string.premium_product_description_themes));

        // Ordered by ProductItem's own comparison, so row order does not follow insertion order.
        Collections.sort(products);

        // Theme overlay resource, drawn as the icon of buyable rows. Owned or free rows use the
        // premium color instead.
        final int colorOverlay = ThemeUtils.resolveAttrResourceId(this, R.attr.themeOverlayColor);

        // Clears old rows and any earlier filler view so repeated rebuilds do not duplicate
        // content.
        mProductsContainer.removeAllViews();

        int productsHeight = 0;
        // append products
        for (ProductItem product : products) {
            View view = mInflater.inflate(R.layout.list_item_product, mProductsContainer, false);
            ProductViewHolder vh = new ProductViewHolder(view);
            vh.item = product;
            vh.title.setText(vh.item.titleRes);
            vh.setListener(this);

            // A row is buyable only when it is neither purchased nor free. Buyable rows show price
            // and buy indicator and are 88dp tall; the rest show the purchased mark and are 72dp
            // tall.
            if (!vh.item.purchased && !vh.item.free) {
                vh.setBuyable(true);
                vh.subtitle.setText(vh.item.descriptionRes);
                vh.container.setBackgroundResource(R.drawable.button_selector);
                vh.icon.setImageDrawable(vh.icon.getResources().getDrawable(colorOverlay));

                vh.price.setText(StringUtils.getPrice(vh.item.sku));
                vh.price.setVisibility(View.VISIBLE);
                vh.priceDescription.setText(StringUtils.getPriceDescription(vh.item.sku));
                vh.priceDescription.setVisibility(View.VISIBLE);
                vh.purchasedMark.setVisibility(View.GONE);
                vh.buyIndicator.setVisibility(View.VISIBLE);

                view.getLayoutParams().height = DisplayUtils.dpToPx(88);
                // Row heights are summed so the filler below can be sized.
                productsHeight += DisplayUtils.dpToPx(88);
            } else {
                vh.setBuyable(false);
                vh.subtitle.setText(vh.item.purchased ? R.string.label_purchased : R.string.label_free);
                vh.container.setBackgroundResource(0);
                vh.icon.setImageDrawable(vh.icon.getResources().getDrawable(R.color.premium_color));

                vh.purchasedMark.setVisibility(View.VISIBLE);
                vh.price.setVisibility(View.GONE);
                vh.priceDescription.setVisibility(View.GONE);
                vh.buyIndicator.setVisibility(View.GONE);

                view.getLayoutParams().height = DisplayUtils.dpToPx(72);
                productsHeight += DisplayUtils.dpToPx(72);
            }

            mProductsContainer.addView(view);
        }

        // Action bar height without the inset; the inset is subtracted separately below.
        final int statusBarHeight = DisplayUtils.getActionBarHeight(this);
        final int buyAllHeight;
        if (StringUtils.isPremiumUser()) {
            buyAllHeight = 0;
        } else {
            buyAllHeight = TheApp.getInstance().getResources().getDimensionPixelSize(R.dimen.premium_buy_all_height);
        }
        final int titleHeight = TheApp.getInstance().getResources().getDimensionPixelSize(R.dimen.premium_title_height);
        final int screenHeight = DisplayUtils.getScreenHeight();
        final int contentHeight = buyAllHeight + titleHeight + productsHeight;

        // Example: screen 1920, bar 168, inset 72, premium user (buy-all 0), title 150, four 216px
        // rows = 864. Content is 1014, so missingSpace = 1920 - 168 - 72 - 1014 = 666 filler
        // pixels.
        int missingSpace = screenHeight - statusBarHeight - mTopInset - contentHeight;
        if (missingSpace > 0) {
            // add the gap at the end of  product list to fill the whole screen
            mProductsContainer.addView(new View(this), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, missingSpace));
        }
    }

    private void onPurchaseRestored() {
        Logger.log(32, new Object[0]);
        // Rebuilds the rows right away from the current purchase flags.
        populateProducts();
    }

    private void onPurchaseCanceled() {
        Logger.log(32, new Object[0]);
    }

    private void onPurchaseFailed() {
        Logger.log(32, new Object[0]);
        // Only non-OK, non-canceled results reach here, and they show an error dialog.
        showMessageDialog(R.string.purchase_error_title, R.string.purchase_error_description);
    }

    /**
     * Drives the header from the vertical scroll t. Example: header 300, collapsed height 80 gives
     * a travel of 220. t=110 yields offset -110, progress 0.5, alpha 0.5, parallax 55 and scale
     * 0.9; any t at or above 220 clamps to progress 1.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (t <= mHeaderHeight - mStatusBarHeight) {
            mOffset = -t;
        } else {
            mOffset = -(mHeaderHeight - mStatusBarHeight);
        }

        final float headerFullSize = mHeaderHeight - mStatusBarHeight;
        final float headerMinSize = 0;

        // Progress is 0 when expanded and 1 when collapsed, because the offset is clamped to the
        // full travel.
        final float progressY = (float) -mOffset / (headerFullSize - headerMinSize);
        final float alphaFrontToBack = 1 - progressY;
        // The header bar moves up by the full offset while the image layers move down by half of
        // it, so they scroll at half speed.
        final float parallaxFrontY = -mOffset * 0.5f;

        // Alpha is exactly 0 only at full collapse. The fake bar then takes over the background
        // behind the toolbar.
        if (alphaFrontToBack == 0) {
            mFakeBarColorView.setVisibility(View.VISIBLE);
        } else {
            mFakeBarColorView.setVisibility(View.GONE);
        }

        // The title shrinks linearly from scale 1 down to 0.8 at full collapse.
        final float titleScale = (1 - 0.2f * progressY);
        mHeaderTitle.setScaleX(titleScale);
        mHeaderTitle.setScaleY(titleScale);

        mHeaderTitle.setTranslationX(mTitleStartX + mTitleRangeX * progressY);
        mHeaderTitle.setTranslationY(mTitleStartY + mTitleRangeY * progressY - mOffset);

        mHeaderImage.setAlpha(alphaFrontToBack);
        mHeaderImage.setTranslationY(parallaxFrontY);

        mHeaderShadow.setAlpha(alphaFrontToBack);
        mHeaderShadow.setTranslationY(parallaxFrontY);

        mHeaderBg.setAlpha(alphaFrontToBack);
        mHeaderBg.setTranslationY(parallaxFrontY);

        mHeaderBar.setTranslationY(mOffset);

        // The super pack block scrolls up together with the header bar.
        mSuperPackContainer.setTranslationY(mOffset);
    }

    /**
     * Builds a cancelable message dialog with the invisible-mode title, promo text and an OK
     * button. requestCode is passed through for the caller's result handling.
     */
    public static DialogFragment createInvisibleModeDialog(int requestCode) {

        String btnTitle = TheApp.getInstance().getString(R.string.button_ok);
        String title = TheApp.getInstance().getString(R.string.label_invisible_mode);
        String message = TheApp.getInstance().getString(R.string.label_promo_invisible);

        DialogFragment dialogFragment = MessageDialog.newInstanceWithCancel(requestCode,
                3,
                title,
                message,
                btnTitle,
                false,
                null,
                0);

        dialogFragment.setCancelable(true);
        return dialogFragment;
    }

    /**
     * Looked up by tag so repeated calls never stack dialogs. It is non-cancelable, so only
     * dismissProgressDialog removes it.
     */
    @Override
    protected void showDefaultProgressDialog() {
        String tag = "progress_dialog";
        Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);
        if (frag == null) {
            DialogFragment dialogFragment = MessageDialog.newInstance(1001,
                    1,
                    null,
                    TheApp.getInstance().getString(R.string.label_loading));

            dialogFragment.setCancelable(false);
            showDialog(dialogFragment, tag);
        }
    }

    @Override
    protected void dismissProgressDialog() {
        // Uses the same tag as showDefaultProgressDialog. Any exception thrown by dismiss is
        // swallowed.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("progress_dialog");
        if (fragment != null) {
            try {
                ((DialogFragment) fragment).dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A restored progress dialog has no running task left to dismiss it, and it cannot be
        // cancelled by the user, so it is removed here.
        dismissProgressDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the toolbar margin, fake bar height and title geometry, since the action bar
        // height can differ after a configuration change. mHeaderHeight is not reloaded.
        layoutHeader();
    }
}
