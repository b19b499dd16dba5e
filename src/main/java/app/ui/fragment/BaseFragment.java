/*
 * Provides the shared behaviour for the app's fragments. A command result receiver is created in
 * onCreate and destroyed in onDestroy, and background commands report through it to showResult,
 * onRequestError and onRequestFailed. Loading is shown as a single progress dialog found by its
 * tag. Dialogs opened here answer through onConfirm, which retries captcha-blocked requests or
 * opens a web login. Video lookups pass from handleVideoResponse to handleVideo, which keeps one
 * open video session, and the last looked-up video is kept across recreation in the saved state.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.commands.CommandService;
import com.welvevik.vkfree.ui.BaseActivity;
import com.welvevik.vkfree.ui.BaseFabRefreshActivity;
import com.welvevik.vkfree.utils.DetachableCommandResultReceiver;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.ResultHelper;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VKVideoArray;

import api.IntentFactory;
import net.ApiRequest;
import app.dialog.CaptchaDialog;
import app.dialog.DialogListener;
import app.dialog.MessageDialog;
import app.core.CommandHandler;
import image.ImageLoader;
import util.DisplayUtils;
import util.Logger;
import util.VideoSession;
import util.VideoUtils;

public class BaseFragment extends Fragment implements DetachableCommandResultReceiver.ReceiverCallback, DialogListener,
        CommandHandler {
    /**
     * Created in onCreate with this fragment as its callback and destroyed in onDestroy.
     * Subclasses pass it to commands so that results come back to this instance.
     */
    protected DetachableCommandResultReceiver commandReceiver;
    /**
     * Session returned by VideoUtils.openVideo. Only one is kept: the previous one is destroyed
     * before another opens, and the current one is destroyed in onDestroy.
     */
    private VideoSession pendingRequest;
    /**
     * Video from the latest non-zero-status response in handleVideoResponse. It is saved under
     * "video" in onSaveInstanceState and read back in onActivityCreated.
     */
    private VKApiVideo video;
    private ImageLoader imageLoader;
    /**
     * Mirrors the "arg.FRAGMENT_TAG" argument, set either from the arguments in onCreate or by
     * setFragmentTag.
     */
    private String fragmentTag;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1927 is the one used for the web login started by onConfirm and
        // handleVideoResponse. A successful result for it is consumed here and not passed to the
        // superclass.
        if (requestCode == 1927 && resultCode == Activity.RESULT_OK) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("video", video);
        Logger.logSaveState(getClass());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            video = savedInstanceState.getParcelable("video");
        }
        // Padding depends on finding the list view, so it is applied once the activity exists and
        // again in onConfirmationChanged's place, onConfigurationChanged.
        applyPadding();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void startActivity(Intent intent) {
        // A null intent is dropped silently, so callers can pass a factory result without checking
        // it.
        if (intent == null) {
            return;
        }
        try {
            super.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the intent, a cancelable warning dialog with id 1009 is shown
            // instead. Any other exception from starting the activity is swallowed.
            DialogFragment dialog = MessageDialog.newInstanceWithCancel(1009, 0,
                    TheApp.getContext().getString(R.string.label_warning),
                    TheApp.getContext().getString(R.string.label_open_activity_error),
                    TheApp.getContext().getString(R.string.button_ok), false, null, 0);
            dialog.setCancelable(true);
            showDialog(dialog, "open_activity_error_dialog");
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onViewStateRestored(Bundle saved) {
        super.onViewStateRestored(saved);
        // A progress dialog restored by the fragment manager after recreation would otherwise stay
        // on screen with no request behind it.
        hideProgressDialog();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Destroying the receiver detaches this fragment from commands that are still running. The
        // video session is released so that it does not outlive the fragment.
        if (commandReceiver != null) {
            commandReceiver.destroy();
        }
        if (pendingRequest != null) {
            pendingRequest.destroy();
            pendingRequest = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void showResult(String command, Object result) {
        // Results and plain messages go straight to ResultHelper without touching the loading
        // state.
        ResultHelper.handleResult(command, result);
    }

    @Override
    public void showMessage(String message) {
        ResultHelper.handleMessage(message);
    }

    @Override
    public void onCancel2(int id, Object data) {

    }

    @Override
    public void onConfirm(int id, Object data) {
        // Dialog 5632 carries CaptchaData. The user's answer and the captcha sid are written into
        // the failed request, which then runs again under the same command name through this
        // fragment's receiver. The cast fails if other data arrives with this id.
        if (id == 5632) {
            CaptchaDialog.CaptchaData ev = (CaptchaDialog.CaptchaData) data;
            ApiRequest ar = ev.error;
            ar.captchaSid = ev.sid;
            ar.captchaKey = ev.answer;
            setLoading(true);
            CommandService.execute(ev.message, ev.error, commandReceiver);
        } else if (id == 1013) {
            String title = TheApp.getContext().getString(R.string.label_direct_login_title);
            String url = "https://m.vk.ru/";
            Intent intent = IntentFactory.createWebLoginIntent(title, url, true, false);
            intent.putExtra("arg.EXTRA_CLEAR_COOKIE", true);
            startActivityForResult(intent, 1927);
        }
    }

    public int getPrimaryColor() {
        // The host must extend BaseActivity, because the cast is unchecked. While the fragment is
        // detached, black is returned.
        Activity activity = getActivity();
        int color = Color.BLACK;
        if (activity != null) {
            color = ((BaseActivity) activity).getColorAccent();
        }
        return color;
    }

    public int getSecondaryColor() {
        Activity activity = getActivity();
        if (activity != null) {
            // Unlike the other colour getters, the detached fallback here is the gray_bf resource
            // rather than black.
            return ((BaseActivity) activity).getThemeGrayColor();
        }
        return TheApp.getContext().getResources().getColor(R.color.gray_bf);
    }

    public int getWindowColor() {
        Activity activity = getActivity();
        int color = Color.BLACK;
        if (activity != null) {
            color = ((BaseActivity) activity).getThemeOverlayColor();
        }
        return color;
    }

    public int getStatusColor() {
        Activity activity = getActivity();
        int color = Color.BLACK;
        if (activity != null) {
            color = ((BaseActivity) activity).getColorPrimary();
        }
        return color;
    }


    @Override
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public DetachableCommandResultReceiver getCommandReceiver() {
        return commandReceiver;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler binds to the looper of the thread running onCreate, so result callbacks are
        // posted to that thread.
        commandReceiver = new DetachableCommandResultReceiver(TheApp.getContext(), CommandService.class, new Handler());
        commandReceiver.setReceiver(this);
        imageLoader = new ImageLoader();

        // Restores the tag stored by setFragmentTag, which keeps it in the arguments so that it
        // survives recreation.
        if (getArguments() != null) {
            fragmentTag = getArguments().getString("arg.FRAGMENT_TAG");
        }
    }

    @Override
    public void onRequestError(String command, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        // Loading is hidden before delegating, so the progress dialog does not stay up after an
        // error.
        setLoading(false);
        ResultHelper.handleError(getActivity(), command, ex, request);
    }

    @Override
    public void onRequestFailed(final String command, final ExceptionWithErrorCode ex, final ApiRequest<?> request) {
        // API error code 1 gets a retry snackbar instead of the generic failure handling, and
        // tapping it shows loading and runs the same command and request again. The snackbar
        // appears only when the host is a BaseFabRefreshActivity with a snackContainer view.
        // Otherwise nothing is shown and the loading state is left unchanged. Any earlier snackbar
        // is dismissed first.
        if (ex.getApiErrorCode() == 1) {
            Activity activity = getActivity();
            if (activity != null && activity instanceof BaseFabRefreshActivity) {
                final BaseFabRefreshActivity ac = (BaseFabRefreshActivity) activity;
                View container = ac.findViewById(R.id.snackContainer);
                if (container != null) {
                    ac.dismissSnackbar();
                    new com.github.mrengineer13.snackbar.SnackBar.Builder(TheApp.getContext(), container)
                            .withOnClickListener(new com.github.mrengineer13.snackbar.SnackBar.OnMessageClickListener() {
                                @Override
                                public void onMessageClick(Parcelable parcelable) {
                                    setLoading(true);
                                    CommandService.execute(command, request, commandReceiver);
                                }
                            })
                            .withMessage(TheApp.getContext().getString(R.string.label_error_no_connection))
                            .withActionMessage(TheApp.getContext().getString(R.string.label_retry))
                            .withActionIconId(0)
                            .withStyle(com.github.mrengineer13.snackbar.SnackBar.Style.INFO)
                            .withDuration((short) 0)
                            .withVisibilityChangeListener(ac.getSnackbarCallback())
                            .show();
                }
            }
        } else {
            // All other failures go to ResultHelper together with the host activity, which is null
            // while detached.
            ResultHelper.handleFailure(getActivity(), command, ex, request);
        }
    }

    /**
     * Show loading
     *
     * @param loading true - show loading, false - hide loading.
     */
    protected void setLoading(boolean loading) {
        // BasePhotoFragment overrides this to toggle an inline view, while showLoading and
        // hideProgressDialog still act on the dialog directly.
        if (loading) {
            showLoading();
        } else {
            hideProgressDialog();
        }
    }

    public void showLoading() {
        // The progress dialog is non-cancelable, so back does not dismiss it while a request runs.
        showProgressDialog(false);
    }

    public BaseFragment setFragmentTag(String tag) {
        // Needs an existing arguments bundle, so it must be called on an instance whose arguments
        // were set, as the newInstance factories do.
        getArguments().putString("arg.FRAGMENT_TAG", tag);
        this.fragmentTag = tag;
        return this;
    }

    protected void applyPadding() {
        if (this instanceof PhotosFragment) {
            return;
        }
        View view = getFragmentView();
        Activity activity = getActivity();
        // Prefers the subclass's own view from getFragmentView, which is null by default, and
        // otherwise searches the whole activity for the list id. On phones the list's padding is
        // left untouched.
        if (view != null || activity != null) {
            View list = null;
            if (view != null) {
                list = view.findViewById(getListId());
            } else {
                list = activity.findViewById(getListId());
            }
            if (list != null) {
                if (TheApp.isTablet()) {
                    int pixWidth = DisplayUtils.getScreenWidth();
                    int pixHeight = DisplayUtils.getScreenHeight();
                    // The swap makes pixWidth the shorter side and pixHeight the longer one,
                    // whatever the current orientation. For an 800 by 1280 screen, landscape gives
                    // 0.2 × 1280 = 256 px per side and portrait gives 0.1 × 800 = 80 px.
                    if (pixHeight <= pixWidth) {
                        int t = pixWidth;
                        pixWidth = pixHeight;
                        pixHeight = t;
                    }
                    int paddingHor = DisplayUtils.isLandscape() ? (int) (pixHeight * 0.2) : (int) (pixWidth * 0.1);
                    list.setPadding(paddingHor, 0, paddingHor, 0);
                }
            }
        }
    }

    /**
     * Subclasses whose list or scroll view has another id override this so that applyPadding can
     * find it.
     */
    protected int getListId() {
        return android.R.id.list;
    }

    /**
     * Returning null makes applyPadding search the activity instead.
     */
    protected View getFragmentView() {
        return null;
    }

    public void showDialog(DialogFragment dialog, String tag) {
        // Any exception from show, including a null fragment manager while detached, is swallowed,
        // so the dialog may silently not appear.
        try {
            dialog.show(getFragmentManager(), tag);
        } catch (Exception e) {
            // ignore
        }
    }

    protected void showNotification(String title, String message) {
        try {
            final Context context = getActivity();
            // The message is shown by starting a message activity. Nothing happens for a null
            // message or while detached, and failures are only logged.
            if (message != null && context != null) {
                Intent intent = IntentFactory.createMessageIntent(title, message);
                context.startActivity(intent);
            }
        } catch (Throwable t) {
            Logger.error(32, t, "failed to deliver error");
        }
    }

    protected void showErrorNotification(final String message) {
        try {
            final Context context = getActivity();
            if (message != null && context != null) {
                Intent intent = IntentFactory.createMessageIntent(
                        TheApp.getContext().getString(R.string.label_notification_title_error), message);
                context.startActivity(intent);
            }
        } catch (Throwable t) {
            Logger.error(32, t, "failed to deliver error");
        }
    }

    protected void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    protected void finishWithResult(int result, Intent data) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(result, data);
            activity.finish();
        }
    }

    protected void showInvisibleWarning(String command) {
        // Non-cancelable dialog with id 10066329 that carries the command name as its data for the
        // dialog listener.
        DialogFragment dialog = MessageDialog.newInstanceWithCancel(10066329, 0,
                TheApp.getContext().getString(R.string.label_invisible_mode),
                TheApp.getContext().getString(R.string.label_invisible_warning),
                TheApp.getContext().getString(R.string.label_post_btn), true, command, 0);
        dialog.setCancelable(false);
        showDialog(dialog, "invisible_dialog");
    }

    protected void showProgressDialog(boolean cancelable) {
        if (getFragmentManager() != null) {
            // The tag lookup keeps at most one progress dialog on screen, so repeated calls while
            // one is showing do nothing.
            if (getFragmentManager().findFragmentByTag("progress_dialog") == null) {
                DialogFragment dialog = MessageDialog.newInstance(1001, 1, null, TheApp.getContext().getString(R.string.label_loading));
                dialog.setCancelable(cancelable);
                showDialog(dialog, "progress_dialog");
            }
        }
    }

    protected void hideProgressDialog() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // Uses the same tag, so it also closes a dialog restored after recreation. Failures to
            // dismiss are ignored.
            Fragment dialog = fm.findFragmentByTag("progress_dialog");
            if (dialog != null) {
                try {
                    ((DialogFragment) dialog).dismiss();
                } catch (Exception ignore) {

                }
            }
        }
    }

    protected void handleVideoResponse(Object result) {
        // Null or non-VKVideoArray results only hide the progress dialog. A non-zero status keeps
        // the first entry, if any, in video: status 1 opens the web login at once, and any other
        // non-zero status asks first with dialog 1013. Status 0 opens the first video, and an
        // empty array does nothing.
        if (result != null && (result instanceof VKVideoArray)) {
            VKVideoArray videos = (VKVideoArray) result;
            if (videos.status != 0) {
                video = videos.size() > 0 ? videos.get(0) : null;
                if (videos.status == 1) {
                    // Hidden here because the early return below skips the hide at the end of the
                    // method.
                    hideProgressDialog();
                    Intent intent = IntentFactory.createWebLoginIntent(TheApp.getContext().getString(R.string.label_direct_login_title),
                            "https://m.vk.ru/", true, false);
                    startActivityForResult(intent, 1927);
                    return;
                } else {
                    DialogFragment dialog = MessageDialog.newInstanceWithCancel(1013, 0,
                            TheApp.getContext().getString(R.string.label_video_cookie_title),
                            TheApp.getContext().getString(R.string.label_video_cookie_message),
                            TheApp.getContext().getString(R.string.label_video_login), true, null, 0);
                    dialog.setCancelable(true);
                    showDialog(dialog, "video_cookie_dialog");
                }
            } else {
                if (videos.size() > 0) {
                    handleVideo(videos.get(0));
                }
            }
        }
        hideProgressDialog();
    }

    protected void handleVideo(VKApiVideo video) {
        // A converting video gets a warning dialog and no session. The dialog reuses the tag of
        // the activity-error dialog.
        if (video.converting) {
            DialogFragment dialog = MessageDialog.newInstanceWithCancel(1009, 0, TheApp.getContext().getString(R.string.label_warning),
                    TheApp.getContext().getString(R.string.label_video_converting),
                    TheApp.getContext().getString(R.string.button_ok), false, null, 0);
            dialog.setCancelable(true);
            showDialog(dialog, "open_activity_error_dialog");
        } else {
            // Keeps only one video session open by destroying the previous one before it is
            // replaced.
            if (pendingRequest != null) {
                pendingRequest.destroy();
            }
            pendingRequest = VideoUtils.openVideo(getActivity(), video);
        }
    }

    protected void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) TheApp.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggling with SHOW_FORCED shows the keyboard when it is hidden and hides it when it is
        // shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    protected void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) TheApp.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        Activity activity = getActivity();
        View focus = activity != null ? activity.getCurrentFocus() : null;
        // Shows the keyboard for the focused view when there is one. Otherwise it falls back to
        // toggling, which hides a keyboard that is already open.
        if (focus != null) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_FORCED);
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /** Hides the keyboard from the fragment's own view, when it has one. */
    protected void hideKeyboard() {
        if (getView() != null) {
            hideKeyboard(getView());
        }
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) TheApp.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so any view in the same window works.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected <D> void initLoader2(final int loaderId, Bundle args, LoaderManager.LoaderCallbacks<D> callback) {
        Logger.trace(32, "loaderId=", loaderId);
        try {
            // The loader call is skipped while the fragment is not active, and any exception is
            // logged instead of thrown.
            if (isFragmentActive()) {
                LoaderManager lm = getLoaderManager();
                if (lm != null) {
                    lm.initLoader(loaderId, args, callback);
                }
            } else {
                Logger.debug(32, "fragment ", this, " detached! initLoader() ignored");
            }
        } catch (Exception t) {
            Logger.error(32, t);
        }
    }

    protected <D> void restartLoader2(final int loaderId, Bundle args, LoaderManager.LoaderCallbacks<D> callback) {
        Logger.trace(32, "loaderId=", loaderId);
        try {
            if (isFragmentActive()) {
                LoaderManager lm = getLoaderManager();
                if (lm != null) {
                    // restartLoader is used only when a loader with this id already exists.
                    // Otherwise the call goes through initLoader2, which checks isFragmentActive
                    // again.
                    if (lm.getLoader(loaderId) != null) {
                        lm.restartLoader(loaderId, args, callback);
                    } else {
                        initLoader2(loaderId, args, callback);
                    }
                }
            } else {
                Logger.debug(32, "fragment ", this, " detached! restartLoader() ignored");
            }
        } catch (Exception t) {
            Logger.error(32, t);
        }
    }

    protected boolean isFragmentActive() {
        Logger.debug(32, " FRAGMENT ", this, " ADDED=" + isAdded() + " DETACHED=" + isDetached());
        Activity activity = getActivity();
        // Active means added, not detached, and hosted by an activity that is not finishing.
        return isAdded() && !isDetached() && activity != null && !activity.isFinishing();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation changes which screen side applyPadding uses, so the padding is recomputed.
        applyPadding();
    }

    /** Documents asked for by id arrived: the first opens in the document dialog. */
    protected void onDocumentsLoaded(Object result) {
        // Loading is hidden whatever arrives. Results that are not a non-empty list with a
        // document first are ignored.
        hideProgressDialog();
        if (result instanceof java.util.List && !((java.util.List<?>) result).isEmpty()
                && ((java.util.List<?>) result).get(0) instanceof com.vk.sdk.api.model.VKApiDocument) {
            showDialog(util.AttachmentHelper.documentDialog((com.vk.sdk.api.model.VKApiDocument) ((java.util.List<?>) result).get(0)), "tag.doc");
        }
    }
}
