/*
 * Shared base for the app's screens. It wraps the context with a locale, applies the theme and
 * status-bar color in onCreate, binds the layout's toolbar as the support action bar, and routes
 * dialog confirm and cancel callbacks by dialog id, finishing the screen for ids it does not list.
 * Six theme colors are read lazily from style attributes into cached fields. An intent can demand
 * PIN verification on creation; this starts a verify screen, and the whole task ends if it does
 * not return RESULT_OK. Each resume rechecks the push token and sends it when it has changed, and
 * subclasses adjust behavior through hooks such as onBeforeClose, createContentHandler,
 * isNavigationEnabled and shouldApplyTheme.
 */
package com.welvevik.vkfree.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.commands.CommandService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import api.ApiRequests;
import api.IntentFactory;
import app.core.CommandHandler;
import image.ImageLoader;
import app.dialog.DialogListener;
import app.dialog.MessageDialog;
import app.ui.fragment.BaseFragment;
import net.SendMessageCommand;
import settings.AppSettings;
import util.DisplayUtils;
import util.ErrorHandler;
import util.LocaleWrapper;
import util.Logger;
import util.ThemeManager;

public abstract class BaseActivity extends AppCompatActivity implements DialogListener, CommandHandler
{
    protected ThemeManager themeManager;
    /**
     * Only setContentHeightWrap resizes this container, and that method does nothing while it is
     * null.
     */
    protected ViewGroup contentContainer;
    protected Toolbar toolbar;
    protected boolean dismissOnBack = true;
    protected boolean showDefaultToolbar = true;
    protected int contentHeight;

    private FirebaseAnalytics analytics;
    /**
     * Finish type taken from the launching intent when PIN verification is requested.
     */
    private int pendingFinishType;
    /**
     * Created anew in each onCreate and handed out through getImageLoader.
     */
    private ImageLoader resultDispatcher;

    /**
     * Colors cached by loadThemeColors. A value of 0 means not loaded yet, so a getter reloads all
     * six whenever its own value is 0.
     */
    private int themeGrayColor;
    private int themeOverlayColor;
    private int colorPrimary;
    private int colorPrimaryDark;
    private int colorAccent;
    private int themeCardColor;

    /**
     * Reads all six attributes in one TypedArray, indexed by their order in the array. A missing
     * attribute falls back to an app color: gray_bf for the gray and accent colors, black for the
     * rest. A color that really resolves to 0 stays 0, so its getter reloads on every call.
     */
    private void loadThemeColors()
    {
        final TypedArray a = getTheme().obtainStyledAttributes(new int[] {
                R.attr.colorPrimary, //
                R.attr.colorPrimaryDark, //
                R.attr.themeOverlayColor, //
                R.attr.themeGrayColor, //
                R.attr.colorAccent, //
                R.attr.themeCardColor, //
        });
        colorPrimary = a.getColor(0, TheApp.getInstance().getResources().getColor(R.color.black));
        colorPrimaryDark = a.getColor(1, TheApp.getInstance().getResources().getColor(R.color.black));
        themeOverlayColor = a.getColor(2, TheApp.getInstance().getResources().getColor(R.color.black));
        themeGrayColor = a.getColor(3, TheApp.getInstance().getResources().getColor(R.color.gray_bf));
        colorAccent = a.getColor(4, TheApp.getInstance().getResources().getColor(R.color.gray_bf));
        themeCardColor = a.getColor(5, TheApp.getInstance().getResources().getColor(R.color.black));
        // The TypedArray must be recycled after the last read and not touched afterwards.
        a.recycle();
    }

    /**
     * Runs only with an active API session. The token arrives asynchronously, so the comparison
     * and the send happen in the completion callback, possibly after the screen has moved on.
     */
    private void registerPushToken()
    {
        if (ApiRequests.getInstance().hasActiveSession()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> p_task) {
                    if (p_task.isSuccessful()) {
                        try {
                            String token = p_task.getResult();

                            String saved_token = AppSettings.getPushToken();
                            // Sends only a non-empty token that differs from the one saved in
                            // settings. For example, a saved "abc" and a fetched "abc" send
                            // nothing, so an unchanged token costs no request on each resume.
                            if (!TextUtils.isEmpty(token) && !TextUtils.equals(token, saved_token)) {
                                SendMessageCommand command = new SendMessageCommand(token, TheApp.getContext());
                                // The null second argument passes no result receiver. Any
                                // exception here is swallowed, and the check runs again on the
                                // next resume.
                                CommandService.send(command, null);
                            }
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                }
            });
        }
    }

    /**
     * true sets the container to WRAP_CONTENT and false to a height of 0 pixels; requestLayout
     * applies the new height in the next layout pass.
     */
    protected void setContentHeightWrap(boolean p_wrap) {
        if (contentContainer == null) {
            return;
        }
        ViewGroup.LayoutParams lp = contentContainer.getLayoutParams();
        lp.height = p_wrap ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        contentContainer.setLayoutParams(lp);
        contentContainer.requestLayout();
    }

    /**
     * Writes into the child with id text, such as the one added by addCustomToolbarView, and does
     * nothing when that child is absent. Precondition: the layout has a toolbar.
     */
    public void setToolbarTitle(CharSequence title) {
        TextView tv = (TextView) getToolbar().findViewById(R.id.text);
        if (tv != null) {
            tv.setText(title);
        }
    }

    protected View addToolbarTitle(String p_title) {
        return addToolbarTitleOptions(true, p_title);
    }

    protected View addToolbarTitleOptions(boolean p_back, String p_title) {
        return addCustomToolbarView(p_back, p_title, R.layout.actionbar_title);
    }

    /**
     * Inflates p_layout with the toolbar as parent but not attached, so its layout attributes
     * resolve, then adds it filling the toolbar and puts p_title in its text child. Returns null
     * when there is no toolbar. With p_back, the navigation icon closes the screen through
     * closeScreen, which bypasses onBackPressed.
     */
    protected View addCustomToolbarView(boolean p_back, String p_title, int p_layout) {
        Toolbar toolbar = getToolbar();
        if (toolbar == null) {
            return null;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(p_layout, toolbar, false);
        TextView tv = (TextView) view.findViewById(R.id.text);
        if (tv != null) {
            tv.setText(p_title);
        }
        toolbar.addView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        if (p_back) {
            toolbar.setNavigationIcon(getNavigationIconRes());
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeScreen();
                }
            });
        }
        return view;
    }

    /**
     * Unlike initActionBar, this uses the fixed back icon instead of getNavigationIconRes and
     * finishes right after onBeforeClose without going through onBackPressed. Precondition: a
     * toolbar is present.
     */
    protected void setupCloseToolbar() {
        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_bar_back_svg);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBeforeClose();
                finish();
            }
        });
    }

    protected View addToolbarTitleNoBack(String p_title) {
        return addToolbarTitleOptions(false, p_title);
    }

    /**
     * Hook for the fragment that receives confirmations of dialog 1013 in onConfirm; returning
     * null drops them.
     */
    protected BaseFragment createContentHandler() { return null; }

    /**
     * Any exception from show, such as showing after the state was saved, is swallowed, and the
     * dialog is then simply not shown.
     */
    public void showDialog(androidx.fragment.app.DialogFragment p_dialog, String p_tag) {
        try {
            p_dialog.show(getSupportFragmentManager(), p_tag);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Id 10066329 sends confirm to onInvisibleModeDismissed and cancel to onInvisibleDialogClosed
     * instead of finishing. Because the dialog is not cancelable, the user has to press the
     * button.
     */
    protected void showInvisibleModeDialog()
    {
        androidx.fragment.app.DialogFragment dialog = MessageDialog.newInstanceWithCancel(
                10066329,
                0,
                TheApp.getInstance().getString(R.string.label_invisible_mode),
                TheApp.getInstance().getString(R.string.label_invisible_warning),
                TheApp.getInstance().getString(R.string.button_ok),
                true,
                null,
                0);
        dialog.setCancelable(false);
        showDialog(dialog, "invisible_dialog");
    }

    @Override
    public ImageLoader getImageLoader()
    {
        return resultDispatcher;
    }

    protected void showDefaultProgressDialog()
    {
        showProgressDialog(false);
    }

    /**
     * Tagged progress_dialog so that dismissProgressDialog can find it. Its id 6009 is not listed
     * in onConfirm or onCancel2, so confirming or cancelling it finishes the activity.
     */
    protected void showProgressDialog(boolean cancelable)
    {
        androidx.fragment.app.DialogFragment dialog = MessageDialog.newInstance(
                6009,
                1,
                null,
                TheApp.getInstance().getString(R.string.label_loading));
        dialog.setCancelable(cancelable);
        showDialog(dialog, "progress_dialog");
    }

    @Override
    protected void attachBaseContext(Context p_base_context) {
        // Every screen gets a locale-wrapped base context before any resources are read.
        super.attachBaseContext(LocaleWrapper.wrap(p_base_context));
    }

    /**
     * Ids 1002, 1009 and 1013 only dismiss, and any other unlisted id closes the screen. For
     * example, cancelling the message dialog (1009) keeps the screen, while cancelling a
     * cancelable progress dialog (6009) finishes it.
     */
    @Override
    public void onCancel2(int p_dialog_id, Object p_data) {
        // 10066329: invisible mode dialog
        if (p_dialog_id == 10066329) {
            onInvisibleDialogClosed();
        } else if (p_dialog_id != 1002 //
                && p_dialog_id != 1009
                && p_dialog_id != 1013)
        {
            finish();
        }
    }

    protected void onInvisibleDialogClosed() {
        // nothing
    }

    public int getColorAccent()
    {
        if (colorAccent == 0)
            loadThemeColors();

        return colorAccent;
    }

    /**
     * Looks the toolbar up once and registers it as the support action bar. While the layout has
     * none it returns null and looks again on the next call; setContentView calls it so the
     * binding happens as soon as a layout is set.
     */
    protected Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return toolbar;
    }

    /** Whether the toolbar shows the back arrow (initActionBar). */
    protected boolean isNavigationEnabled() {
        return true;
    }

    /**
     * The arrow goes through onBackPressed, so a subclass's back handling, such as popping a
     * search fragment, also applies to the arrow.
     */
    protected void initActionBar() {
        Toolbar bar = getToolbar();
        if (bar != null && isNavigationEnabled()) {
            bar.setNavigationIcon(getNavigationIconRes());
            bar.setNavigationOnClickListener(v -> onBackPressed());
        }
    }

    /** The height of the status bar that a screen drawing under it leaves free at the top. */
    protected int getTopInset() {
        return DisplayUtils.getStatusBarHeight(this);
    }

    protected void handleError(com.welvevik.vkfree.utils.ExceptionWithErrorCode e) {
        // Delegates to ResultHelper with no action and no request.
        com.welvevik.vkfree.utils.ResultHelper.handleError(this, null, e, null);
    }

    /** A message with an OK button that leaves the screen open (id 1009). */
    protected void showMessageDialog(int titleRes, int messageRes) {
        showDialog(MessageDialog.newInstance(1009, 0, getString(titleRes), getString(messageRes)), "message_dialog");
    }

    protected int getNavigationIconRes() {
        return R.drawable.ic_bar_back_svg;
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public int getThemeGrayColor()
    {
        if (themeGrayColor == 0)
            loadThemeColors();

        return themeGrayColor;
    }

    /**
     * A failed or cancelled PIN check closes every activity of this task; a successful one falls
     * through to the normal result dispatch. Exceptions from that dispatch are swallowed.
     */
    @Override
    protected void onActivityResult(int p_request, int p_result, final Intent p_data) {
        // 39321: PIN verification request
        if (p_request == 39321) {
            if (p_result != RESULT_OK) {
                finishAffinity();
                return;
            }
        }
        try {
            super.onActivityResult(p_request, p_result, p_data);
        } catch (Exception e1) {
            // may be some exceptions
        }
    }

    @Override
    public void onBackPressed()
    {
        // onBeforeClose runs before the default back handling, even when that handling throws and
        // the exception is swallowed.
        onBeforeClose();
        try {
            super.onBackPressed();
        } catch (Exception e1) {
            // may be some exceptions
        }
    }

    @Override
    public void onConfigurationChanged(Configuration p_config) {
        super.onConfigurationChanged(p_config);
        // Sets both the minimum and the fixed toolbar height to the current action bar size on
        // every configuration change.
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            final TypedArray a = getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarSize });
            // Falls back to the toolbar's current height when the theme lacks actionBarSize.
            int barHeight = a.getDimensionPixelSize(0, toolbar.getHeight());
            a.recycle();
            View statusBar = toolbar;
            statusBar.setMinimumHeight(barHeight);

            ViewGroup.LayoutParams lp = statusBar.getLayoutParams();
            lp.height = barHeight;
            statusBar.setLayoutParams(lp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);

        Logger.logCreate(getClass());

        // The theme is applied before the theme manager is created and before the theme colors are
        // first read.
        ThemeUtils.applyTheme(this);

        resultDispatcher = new ImageLoader();
        themeManager = ThemeManager.get(this);
        if (shouldApplyTheme()) {
            // When shouldApplyTheme is true, this getter triggers the first loadThemeColors.
            themeManager.setStatusBarColor(getColorPrimaryDark());
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Verification is requested only when a PIN is configured. The finish type is kept and
            // the method returns at once, so FINISH_ME is not checked on that path.
            if (intent.getBooleanExtra("extra.VERIFY_PIN", false) //
                    && !TextUtils.isEmpty(AppSettings.getPinCode()) //
                    )
            {
                pendingFinishType = intent.getIntExtra("extra.EXTRA_FINISH_TYPE", 0);
                startActivityForResult(IntentFactory.createVerifyPinIntent(), 39321);
                return;
            }
            // FINISH_ME closes the screen right after creation.
            if (intent.getBooleanExtra("extra.FINISH_ME", false)) {
                finish();
            }
        }

    }

    @Override
    public boolean onKeyDown(int p_key_code, KeyEvent p_key) {
        if (p_key_code != KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(p_key_code, p_key);
        }
        // On devices whose brand is LGE (ignoring case), the menu key is consumed on key down, and
        // on key up it opens the options menu. Other keys and brands get the default handling.
        if ("LGE".equalsIgnoreCase(Build.BRAND))
        {
            return true;
        }
        return super.onKeyDown(p_key_code, p_key);
    }

    @Override
    public boolean onKeyUp(int p_key_code, KeyEvent p_key) {
        if (p_key_code != KeyEvent.KEYCODE_MENU) {
            return super.onKeyUp(p_key_code, p_key);
        }
        if ("LGE".equalsIgnoreCase(Build.BRAND))
        {
            openOptionsMenu();
            return true;
        }
        return super.onKeyUp(p_key_code, p_key);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // The push token check runs on every resume; exceptions are caught both here and
            // inside the token callback.
            registerPushToken();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle p_outstate)
    {
        super.onSaveInstanceState(p_outstate);
        Logger.logSaveState(getClass());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Logger.logStart(getClass());
    }

    public int getThemeOverlayColor()
    {
        if (themeOverlayColor == 0)
            loadThemeColors();

        return themeOverlayColor;
    }

    public int getColorPrimary()
    {
        if (colorPrimary == 0)
            loadThemeColors();

        return colorPrimary;
    }

    public int getColorPrimaryDark()
    {
        if (colorPrimaryDark == 0)
            loadThemeColors();

        return colorPrimaryDark;
    }

    protected boolean shouldApplyTheme() {
        return true;
    }

    @Override
    public void setContentView(int p_layout_resource_id)
    {
        super.setContentView(p_layout_resource_id);
        getToolbar();
    }

    @Override
    public void startActivityForResult(Intent p_intent, int p_request_code) {
        // A null intent is replaced by an empty one before it reaches the framework.
        if (p_intent == null) {
            p_intent = new Intent();
        }
        super.startActivityForResult(p_intent, p_request_code);
    }

    /**
     * Routes by id: 10066329 goes to onInvisibleModeDismissed, 1002 shows p_data (which must be a
     * String) as an error, 1013 goes to the content handler, and 1009 only dismisses. Every other
     * id finishes the screen.
     */
    @Override
    public void onConfirm(int p_dialog_id, Object p_data)
    {
        if (p_dialog_id == 10066329) {
            onInvisibleModeDismissed();
        } else if (p_dialog_id == 1002) {
            ErrorHandler.showError(this, (String) p_data);
        } else if (p_dialog_id == 1013) {
            BaseFragment handler = createContentHandler();
            if (handler != null) {
                handler.onConfirm(p_dialog_id, p_data);
            }
        } else if (p_dialog_id != 1009) {
            finish();
        }
    }

    protected void dismissProgressDialog()
    {
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) getSupportFragmentManager().findFragmentByTag("progress_dialog");
        if (dialog != null) {
            // dismissAllowingStateLoss also works after the state was saved; nothing happens when
            // no progress dialog is showing.
            dialog.dismissAllowingStateLoss();
        }
    }

    protected void onInvisibleModeDismissed() {
        // nothing
    }

    /**
     * Without a session this shows a toast, redirects to login and finishes, then returns false so
     * the caller can stop its own setup.
     */
    protected boolean ensureLoggedIn()
    {
        if (!ApiRequests.getInstance().hasActiveSession()) {
            Toast.makeText(this, TheApp.getInstance().getString(R.string.label_error_not_loggedin), Toast.LENGTH_SHORT).show();
            TheApp.redirectToLogin(this);
            finish();
            return false;
        }
        return true;
    }

    public void closeScreen()
    {
        onBeforeClose();
        finish();
    }

    /**
     * Hook that runs before closing on three paths: back press, closeScreen and the
     * setupCloseToolbar icon.
     */
    protected void onBeforeClose()
    {
        // nothing
    }
}
