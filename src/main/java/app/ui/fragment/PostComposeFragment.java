/*
 * Composes and sends a wall post from text, attachments, an optional scheduled publish time and an
 * optional location. onActivityCreated reads the arguments built by newInstance10, pre-fills the
 * draft, sets up the timer button, and either asks for location permission or reads the last GPS
 * fix. Sending runs onSendRequested, then submitPost, then buildPostRequest, and keeps the
 * returned tag in pendingRequestTag. showResult and onRequestFailed act only on that tag. On
 * success the host activity finishes with the new post id. publishTimestamp is kept in
 * milliseconds, survives recreation through onSaveInstanceState, and is sent to the request in
 * seconds.
 */
package app.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.commands.CommandService;
import com.welvevik.vkfree.ui.EditPollActivity;
import com.welvevik.vkfree.ui.NewPostActivity;
import com.welvevik.vkfree.utils.DraftAttachment;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiCommunityFull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import api.ApiRequests;
import api.IntentFactory;
import app.dialog.EditTextDialogFragment;
import app.dialog.MessageDialog;
import app.dialog.TimerDialog;
import settings.AppSettings;
import net.ApiRequest;
import util.Logger;

public class PostComposeFragment extends AttachmentsFragment {

    /**
     * Menu offered to admins once a poll is already attached. Each entry is a string resource id,
     * and onItemSelected receives that same id back as itemId.
     */
    protected static final int[] attachmentMenuNoPoll = new int[] {
            R.string.more_attachments_file,
            R.string.more_attachments_document,
            R.string.more_attachments_link,
            R.string.more_attachments_video
    };

    /**
     * Menu for users who do not administer the community. It has neither the poll entry nor the
     * link entry.
     */
    protected static final int[] restrictedAttachmentMenu = new int[] {
            R.string.more_attachments_file,
            R.string.more_attachments_document,
            R.string.more_attachments_video
    };


    /**
     * Menu for admins, and for posts with no community, while no poll is attached.
     */
    protected static final int[] fullAttachmentMenu = new int[] {
            R.string.more_attachments_file,
            R.string.more_attachments_document,
            R.string.more_attachments_poll,
            R.string.more_attachments_link,
            R.string.more_attachments_video
    };

    /**
     * String resource shown in the discard prompt from closeKeyboardIfOpen. Subclasses replace it
     * through setCancelWarningMessage.
     */
    private int cancelWarningMessage = R.string.label_cancel_warning;

    /**
     * The photo and more buttons compare the attachment count against this value with ==. At that
     * count they show an error toast instead of opening a chooser.
     */
    private int mMaxAttatchments = 10;

    /**
     * Scheduled publish time in milliseconds, where 0 means no timer is set. With 0 the timer
     * label is hidden, nothing is saved, and 0 is passed to the request.
     */
    protected long publishTimestamp = 0;
    /**
     * Wall owner taken from "arg.target_owner_id". Any value other than 0 sends the post through
     * createOwnerPost, and 0 sends it through createPost.
     */
    private int targetOwnerId;
    /** A post on a community's wall goes out as the community (from_group) where the user manages it. */
    protected boolean postOptions = true;
    /**
     * Community read from the arguments. When it is null, isCommunityAdmin returns true and
     * shouldUseSimpleChooser returns false.
     */
    protected VKApiCommunityFull community;
    /**
     * Tag of the post request currently in flight. The result callbacks match against it, and
     * cancelPendingRequest cancels it.
     */
    private String pendingRequestTag;

    private TextView publishTimerView;
    private View timerButton;

    /**
     * -1 stays in place until requestLocation finds a last known GPS fix. If permission is denied
     * or no fix exists, both coordinates remain -1.
     */
    private double latitude = -1;
    private double longitude = -1;
    private LocationManager locationManager;

    /**
     * Packs the arguments into a Bundle. The owner id is stored only when it is not 0, so
     * onActivityCreated falls back to its default of 0.
     */
    public static PostComposeFragment newInstance10(int targetOwnerId, String text,
                                                    ArrayList<Uri> imageUris,
                                                    VKApiCommunityFull community,
                                                    String link, Uri file) {

        PostComposeFragment fragment = new PostComposeFragment();
        Bundle args = new Bundle();
        if (targetOwnerId != 0) {
            args.putInt("arg.target_owner_id", targetOwnerId);
        }
        args.putString("arg.text", text);

        Logger.log("NewPostFragment newInstance()");
        args.putParcelableArrayList("arg.photos", imageUris);
        args.putParcelable("arg.community", community);
        args.putString("arg.link", link);
        args.putParcelable("arg.file", file);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean shouldUseSimpleChooser() {
        return community != null;
    }

    @Override
    protected int getTargetUserId() {
        return targetOwnerId;
    }

    protected boolean supportsAttachments() {
        return true;
    }

    protected void setCancelWarningMessage(int resId) {
        cancelWarningMessage = resId;
    }

    public void setMaxAttachments(int maxAttachments) {
        mMaxAttatchments = maxAttachments;
    }

    /**
     * Hides the keyboard, shows a progress dialog the user cannot cancel, and starts the request.
     * The second dialog argument is 2 when any attachment exists and 1 otherwise.
     */
    private void submitPost() {
        final String text = textInput.getText().toString();
        hideKeyboard(textInput);

        DialogFragment d = MessageDialog.newInstance(
                1001,
                attachments.size() > 0 ? 2 : 1,
                null,
                TheApp.getAppContext().getString(R.string.label_sending));
        d.setCancelable(false);
        showDialog(d, "progress_dialog");

        pendingRequestTag = buildPostRequest(text, getAttachmentIds());
    }

    /**
     * Reads the friends-only, signed and add-location flags from the host activity. With no
     * activity attached, all three flags stay false. Coordinates are sent only when add-location
     * is on; otherwise -1 is sent. The timestamp is divided by 1000, so 90000 ms becomes 90.
     */
    protected String buildPostRequest(String text, List<String> attachments) {
        boolean signed = false;
        boolean addLocation = false;
        boolean friendsOnly = false;

        Activity activity = getActivity();
        if (activity != null) {
            // The cast requires the host to be a NewPostActivity; any other host throws
            // ClassCastException here.
            NewPostActivity npa = (NewPostActivity) activity;
            friendsOnly = npa.isFriendsOnly();
            signed = npa.isSigned();
            addLocation = npa.isAddLocation();
        }

        double lat = -1;
        double longt = -1;
        if (addLocation) {
            lat = latitude;
            longt = longitude;
        }

        if (targetOwnerId != 0) {
            return ApiRequests.createOwnerPost(targetOwnerId, text, attachments,
                    signed,
                    postOptions,
                    publishTimestamp / 1000,
                    community != null && community.can_upload_doc,
                    lat, longt, commandReceiver);
        } else {
            return ApiRequests.createPost(text, attachments, friendsOnly,
                    publishTimestamp / 1000, lat, longt, commandReceiver);
        }
    }


    /**
     * Returns true when there is no community, so a post with no community gets the full menu and
     * the timer button.
     */
    protected boolean isCommunityAdmin() {
        return (community == null || community.is_admin);
    }

    public void cancelPendingRequest() {
        if (pendingRequestTag != null) {
            CommandService.cancel(pendingRequestTag);
        }
        // Cleared in every case, so a later callback carrying the old tag no longer matches.
        pendingRequestTag = null;
    }

    /**
     * Replaces the first link attachment with a new one. It finds the first child view whose tag
     * starts with "http", removes the attachment whose path equals that tag, then removes the view
     * and stops. The new link is attached whether or not an old one was found.
     */
    public void removeLinkAttachment(String attachment) {
        int count = attachmentsLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = attachmentsLayout.getChildAt(i);
            String tag = (String)v.getTag();
            if (tag.startsWith("http")) {
                for (int j = 0; j < attachments.size(); j++) {
                    if (tag.equals(attachments.get(j).path)) {
                        attachments.remove(j);
                        break;
                    }
                }
                attachmentsLayout.removeViewAt(i);
                break;
            }
        }

        attachLink(attachment);
    }

    public void onSendClicked() {
        submitPost();
    }

    /**
     * A value of 0 hides the label. Any other value is formatted once as a date and once as a time
     * and placed into label_publish_date. publishTimerView must already be set by onCreateView.
     */
    public void setPublishTimestamp(Long timestamp) {
        publishTimestamp = timestamp;

        if (publishTimestamp == 0) {
            publishTimerView.setVisibility(View.GONE);
        } else {
            Context context = rootView.getContext();
            String date = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_DATE);
            String time = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME);
            publishTimerView.setText(context.getString(R.string.label_publish_date, date, time));
            publishTimerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSubmitText(String text) {
        // do nothing
    }

    /**
     * Does nothing when the text is empty and there are no attachments. In invisible mode with the
     * warning enabled, it shows the warning instead of sending, except in EditCommentFragment.
     */
    @Override
    protected void onSendRequested() {
        String text = textInput.getText().toString();
        if (TextUtils.isEmpty(text) && attachments.size() <= 0) {
            return;
        }

        if (AppSettings.isInvisibleMode()) {
            if (AppSettings.isInvisibleWarning() && !(this instanceof EditCommentFragment)) {
                showInvisibleWarning(null);
                return;
            }
        }

        submitPost();
    }

    /**
     * Admins get the full menu, or the menu without the poll once one is attached. Everyone else
     * gets the restricted menu. The dialog id routes the user's choice back to onItemSelected.
     */
    @Override
    protected void showMoreAttachmentsDialog() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        DialogFragment df;
        if (isCommunityAdmin()) {
            int menu[] = fullAttachmentMenu;
            // hide the poll option when a poll is already attached
            DraftAttachment pollAttachment = findPollAttachment("poll");
            if (pollAttachment != null) {
                menu = attachmentMenuNoPoll;
            }
            df = ListDialogFragment.newInstance(R.id.dialog_more_attachments, R.string.label_select, menu);
        } else {
            df = ListDialogFragment.newInstance(R.id.dialog_more_attachments, R.string.label_select, restrictedAttachmentMenu);
        }

        df.show(ft, "more_chooser");
    }

    /**
     * Handles only the poll and link entries here. The poll entry opens EditPollActivity with the
     * wall owner id. File, document and video entries fall through to the parent class.
     */
    @Override
    public void onItemSelected(int dialogId, int itemId, Parcelable data) {
        if (dialogId == R.id.dialog_more_attachments) {
            switch (itemId) {
                case R.string.more_attachments_poll:
                    // Any exception from starting the activity is printed and swallowed, so the
                    // chooser just closes.
                    try {
                        Intent intent = new Intent(getActivity(), EditPollActivity.class);
                        intent.putExtra("EXTRA_OWNER_ID", targetOwnerId);
                        startActivityForResult(intent, 328);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;

                case R.string.more_attachments_link:
                    showLinkDialog();
                    return;
            }
        }
        super.onItemSelected(dialogId, itemId, data);
    }

    /**
     * 30001 is the id of the location prompt created in onActivityCreated. Confirming it asks for
     * the fine location permission with request code 301.
     */
    @Override
    public void onConfirm(int dialogId, Object tag) {
        if (dialogId == 30001) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    301);
        } else {
            super.onConfirm(dialogId, tag);
        }
    }

    /**
     * Handles only code 301. If the first permission is granted, the location is read at once; if
     * not, a toast is shown and the coordinates stay -1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 301) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            } else {
                Toast.makeText(getActivity(), R.string.error_permissions, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Takes a single reading of the last known GPS fix and does not subscribe to updates. A null
     * fix leaves the previous coordinates in place. locationManager is set in onActivityCreated,
     * and a SecurityException is caught and printed.
     */
    private void requestLocation() {
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pre-fills the link dialog with the path of the first attachment that starts with "http", or
     * leaves it empty when there is none.
     */
    protected void showLinkDialog() {
        String link = null;
        int size = attachments.size();
        for (int i = 0; i < size; i++) {
            DraftAttachment a = attachments.get(i);
            if (a.path.startsWith("http")) {
                link = a.path;
                break;
            }
        }

        DialogFragment d = EditTextDialogFragment.newInstance(
                1,
                TheApp.getAppContext().getString(R.string.title_add_link),
                null,
                TheApp.getAppContext().getString(R.string.hint_add_link),
                link,
                true);
        d.setCancelable(true);
        showDialog(d, "edit_dialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When attachments are supported, the photo and more buttons are wired with the attachment
        // limit check and timerButton is assigned. Otherwise these controls and the attachments
        // view are hidden.
        rootView = inflater.inflate(R.layout.fragment_new_post, container, false);

        initKeyboard();

        if (supportsAttachments()) {
            rootView.findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (attachments.size() == mMaxAttatchments) {
                        Toast.makeText(getActivity(), TheApp.getAppContext().getString(R.string.error_max_attachments), Toast.LENGTH_SHORT).show();
                    } else {
                        showPhotoChooser();
                    }
                }
            });

            rootView.findViewById(R.id.btn_doc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (attachments.size() == mMaxAttatchments) {
                        Toast.makeText(getActivity(), TheApp.getAppContext().getString(R.string.error_max_attachments), Toast.LENGTH_SHORT).show();
                    } else {
                        showMoreAttachmentsDialog();
                    }
                }
            });


            timerButton = rootView.findViewById(R.id.btn_timer);
        } else {
            attachmentsView.setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_photo).setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_doc).setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_timer).setVisibility(View.GONE);
        }

        // The done button goes through onSendRequested, so it is subject to the empty-draft and
        // invisible-mode checks.
        rootView.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendRequested();
            }
        });

        // Looked up after the branches so setPublishTimestamp can use it whatever
        // supportsAttachments returns.
        publishTimerView = rootView.findViewById(R.id.publish_timer);

        return rootView;
    }

    /**
     * Returns true when the parent class closed the keyboard or when the discard prompt is shown.
     * Returns false only for an empty draft, which lets the caller go on.
     */
    @Override
    public boolean closeKeyboardIfOpen() {
        if (super.closeKeyboardIfOpen()) {
            return true;
        }

        String text = textInput.getText().toString();
        if (TextUtils.isEmpty(text) && attachments.size() <= 0) {
            return false;
        }

        DialogFragment d = MessageDialog.newInstanceFull(3, 0,
                TheApp.getAppContext().getString(R.string.label_warning),
                TheApp.getAppContext().getString(cancelWarningMessage),
                TheApp.getAppContext().getString(R.string.label_yes),
                true,
                null,
                0,
                TheApp.getAppContext().getString(R.string.label_no));
        d.setCancelable(true);
        showDialog(d, "cancel_dialog");

        return true;
    }

    /**
     * The progress dialog is hidden after the parent class has handled the error.
     */
    @Override
    public void onRequestError(String reqType, ExceptionWithErrorCode e, ApiRequest<?> r) {
        super.onRequestError(reqType, e, r);
        hideProgressDialog();
    }

    /**
     * When the pending post fails with API error 100 and a message mentioning publish_date, a
     * dedicated message screen opens instead of the parent's handling. The progress dialog is
     * hidden on every path.
     */
    @Override
    public void onRequestFailed(String reqType, ExceptionWithErrorCode ex, ApiRequest<?> r) {
        if (reqType.equals(pendingRequestTag)) {
            if (ex.getApiErrorCode() == 100 &&
                    ex.getErrorMessage() != null &&
                    ex.getErrorMessage().contains("publish_date")) {
                Context context = getActivity();
                if (context != null) {
                    context.startActivity(IntentFactory.createMessageIntent(
                            context.getString(R.string.title_error),
                            context.getString(R.string.label_vk_error_100_publish_date)));
                }
            } else {
                super.onRequestFailed(reqType, ex, r);
            }
        } else {
            super.onRequestFailed(reqType, ex, r);
        }
        hideProgressDialog();
    }

    /**
     * Only the pending post is handled here. The result is unboxed as the new post id and returned
     * to the host as the "id" extra with RESULT_OK before the host finishes. With no activity
     * attached, nothing happens.
     */
    @Override
    public void showResult(String requestId, Object result) {
        if (TextUtils.equals(pendingRequestTag, requestId)) {
            Activity a = getActivity();
            if (a != null) {
                int postId = (Integer) result;
                Intent i = new Intent();
                i.putExtra("id", postId);
                a.setResult(Activity.RESULT_OK, i);
                a.finish();

                hideProgressDialog();
            }
        }
    }

    @Override
    public void onCancel2(int did, Object tag) {
        super.onCancel2(did, tag);
    }

    /**
     * The owner id and community are read on every creation. The draft content is restored only
     * when savedInstanceState is null, so recreating the fragment does not upload the same photos
     * or attach the same files again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            targetOwnerId = getArguments().getInt("arg.target_owner_id", 0);
            community = getArguments().getParcelable("arg.community");
            if (savedInstanceState == null) {
                String text = getArguments().getString("arg.text");
                String link = getArguments().getString("arg.link");
                Uri file = getArguments().getParcelable("arg.file");
                ArrayList<Uri> photos = getArguments().getParcelableArrayList("arg.photos");

                if (!TextUtils.isEmpty(text)) {
                    textInput.setText(text);
                    textInput.setSelection(textInput.length());
                }

                if (photos != null) {
                    for (Uri uri : photos) {
                        uploadUri(uri);
                    }
                }
                
                if (link != null) {
                    attachLink(link);
                }
                
                if (file != null) {
                    attachDocument(file);
                }
            }
        }

        // timerButton is assigned only in the supportsAttachments branch of onCreateView.
        // Non-admins do not get a timer.
        if (isCommunityAdmin()) {
            timerButton.setVisibility(View.VISIBLE);
            timerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = AppSettings.getCurrentTimeMillis();

                    // With no timer set, the dialog opens one hour ahead; for example, a current
                    // time of 0 ms gives a default of 3600000 ms.
                    long defaultDate = publishTimestamp;
                    if (defaultDate == 0L) {
                        defaultDate = now + TimeUnit.HOURS.toMillis(1);
                    }
                    DialogFragment df = TimerDialog.newInstance(4, defaultDate, now);
                    df.setCancelable(true);
                    showDialog(df, "timer_dialog");
                }
            });
        } else {
            timerButton.setVisibility(View.GONE);
        }

        // The saved timer is restored through setPublishTimestamp. A missing key gives 0, which
        // hides the label.
        if (savedInstanceState != null) {
            setPublishTimestamp(savedInstanceState.getLong("extra.timer", 0L));
        }

        hideKeyboard(textInput);
        toggleKeyboard();

        final Activity activity = getActivity();
        if (activity != null) {
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            // Without the fine location permission, a prompt with id 30001 is shown and onConfirm
            // handles the answer. With the permission, the location is read at once.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                DialogFragment d = MessageDialog.newInstanceFull(
                        30001, 0,
                        TheApp.getAppContext().getString(R.string.label_info),
                        TheApp.getAppContext().getString(R.string.label_attach_location),
                        TheApp.getAppContext().getString(R.string.label_yes),
                        false,
                        null,
                        0,
                        TheApp.getAppContext().getString(R.string.label_no));
                d.setCancelable(true);
                showDialog(d, "dialog_attach_loc");
            } else {
                requestLocation();
            }
        }
    }

    /**
     * The timer is saved only when it is set. onActivityCreated reads it back with a default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (publishTimestamp != 0L) {
            outState.putLong("extra.timer", publishTimestamp);
        }
    }
}
