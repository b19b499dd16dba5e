package app.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.vk.sdk.api.model.VKApiAudio;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.view.ScrollViewExt;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.ScrollListenerProvider;

import api.ApiRequests;
import app.dialog.EditTextDialogFragment;
import net.ApiRequest;

/**
 * Base of the profile tabs of a user (ProfileFragment) and of a community
 * (ProfileCommunityFragment). It shows the status line and lets the owner (the user on their own
 * profile, an admin on a community) edit it, and it passes results and errors of the subclass's
 * requests to its hooks.
 * <p>
 * The two subclasses name the same things differently, and both sets are kept: the status text
 * (getStatusText / getStatus, setStatusText / setStatus), who may edit (isOwnProfile / isAdmin),
 * the views (scrollView / mScrollView, loadingView / mLoading, statusView / mStatus) and the
 * result hooks (onRequestSuccess / onSuccess, onRequestError / onError).
 */
public abstract class BaseProfileFragment extends BaseFragment implements ScrollListenerProvider {

    /** The status edit dialog; the host passes its confirmation back here. */
    static final int DIALOG_EDIT_STATUS = -10006;

    protected ScrollViewExt scrollView;
    protected ScrollViewExt mScrollView;
    protected View loadingView;
    protected View mLoading;
    protected TextView statusView;
    protected TextView mStatus;

    private String statusRequestTag;

    /** The status shown on the profile, or null for none. */
    protected String getStatus() {
        return null;
    }

    /** The status line's text; the user profile adds the status audio. */
    protected String getStatusText() {
        return getStatus();
    }

    /** Keeps a new status on the profile's model. */
    protected void setStatus(String status) {
        // a profile without a model of its own keeps nothing
    }

    protected void setStatusText(String status) {
        setStatus(status);
    }

    /** The audio broadcast as the status, or null. */
    protected abstract VKApiAudio getStatusAudio();

    /** Whether this is the viewer's own profile. */
    protected boolean isOwnProfile() {
        return false;
    }

    /** Whether the viewer administers the community shown. */
    protected boolean isAdmin() {
        return false;
    }

    /** The community whose status is edited, or 0 for the viewer's own status. */
    protected int getCommunityId() {
        return 0;
    }

    /** The id of the scrolling view in the subclass's layout. */
    protected int getScrollViewId() {
        return R.id.profile_scroll;
    }

    /** The status may be edited on one's own profile and by a community's admins. */
    protected boolean canEditStatus() {
        return isOwnProfile() || isAdmin();
    }

    /** The colour the links of the profile open with. */
    protected int getLinkOptions() {
        return getStatusColor();
    }

    private TextView getStatusView() {
        return statusView != null ? statusView : mStatus;
    }

    /**
     * Shows the status line: hidden when empty, unless the owner may edit it, when a hint invites
     * them to set one. A tap on an editable line opens the edit dialog.
     */
    protected void updateStatus() {
        TextView view = getStatusView();
        if (view == null) {
            return;
        }
        String status = getStatusText();
        boolean editable = canEditStatus();
        if (!TextUtils.isEmpty(status)) {
            view.setText(status);
            view.setVisibility(View.VISIBLE);
        } else if (editable) {
            view.setText(R.string.label_hint_enter_status);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
        if (editable) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditStatusDialog();
                }
            });
        } else {
            view.setOnClickListener(null);
            view.setClickable(false);
        }
    }

    protected void showEditStatusDialog() {
        DialogFragment dialog = EditTextDialogFragment.newInstance(DIALOG_EDIT_STATUS,
                TheApp.getContext().getString(R.string.label_edit_status), null,
                TheApp.getContext().getString(R.string.label_hint_enter_status), getStatusText(), false);
        dialog.setCancelable(true);
        showDialog(dialog, "edit_dialog");
    }

    @Override
    public void onConfirm(int id, Object data) {
        if (id == DIALOG_EDIT_STATUS) {
            showLoading();
            statusRequestTag = ApiRequests.setStatus((String) data, getCommunityId(), commandReceiver);
        } else {
            super.onConfirm(id, data);
        }
    }

    /** The page scrolled; subclasses move the host's header with it. */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
    }

    @Override
    public void showResult(String tag, Object result) {
        if (TextUtils.equals(statusRequestTag, tag)) {
            statusRequestTag = null;
            hideProgressDialog();
            if (result != null) {
                setStatusText((String) result);
                updateStatus();
            }
            return;
        }
        onSuccess(tag, result);
    }

    /** A request of the subclass answered. */
    public void onSuccess(String tag, Object result) {
        onRequestSuccess(tag, result);
    }

    /** A request of the subclass answered (the user profile's name for onSuccess). */
    public void onRequestSuccess(String tag, Object result) {
        // nothing shared to do with the subclass's results
    }

    @Override
    public void onRequestError(String tag, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        if (TextUtils.equals(statusRequestTag, tag)) {
            statusRequestTag = null;
        }
        super.onRequestError(tag, ex, request);
        onError(tag, ex, request);
    }

    @Override
    public void onRequestFailed(String tag, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        if (TextUtils.equals(statusRequestTag, tag)) {
            statusRequestTag = null;
        }
        super.onRequestFailed(tag, ex, request);
        // a profile that could not load stops waiting
        setLoading(false);
        onError(tag, ex, request);
    }

    /** A request of the subclass failed (the community profile's hook). */
    public void onError(String tag, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        // nothing shared to undo
    }
}
