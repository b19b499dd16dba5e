/*
 * Edits an existing photo album or creates a new one, for either a group or the user. The
 * arguments carry an album, where null means create, and a group id, where a value above 0 means
 * group mode. onActivityCreated fills the fields from the album and shows either the two group
 * checkboxes or the two privacy spinners. The done menu item calls saveAlbum or createAlbum; each
 * checks the title, shows loading and stores its request tag. showResult matches that tag, puts
 * the album into an OK result and finishes the activity.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import api.ApiRequests;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.view.ArrowDrawable;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKPrivacy;
import graphics.IconLoader;
import net.ApiRequest;
import util.Logger;

import java.util.Collections;

public class CreateEditAlbumFragment extends BaseFragment {

    private EditText titleEdit;
    private EditText descriptionEdit;
    private Spinner privacySpinner;
    private Spinner commentPrivacySpinner;
    private View spinnerLayout1;
    private View spinnerLayout2;
    private AppCompatCheckBox uploadByAdminsCheckBox;
    private AppCompatCheckBox commentsDisabledCheckBox;

    /**
     * Album being edited, read from the arguments; null means the fragment creates a new album.
     * saveAlbum writes the entered values into this same object.
     */
    private VKApiPhotoAlbum album;

    /**
     * Tags of the outstanding edit and create requests; showResult compares each incoming tag with
     * both.
     */
    private String editRequestTag;
    private String createRequestTag;

    /**
     * Above 0 selects group mode, with checkboxes instead of privacy spinners; a missing argument
     * reads as -1, which selects user mode.
     */
    private int groupId;

    public static CreateEditAlbumFragment newInstance(VKApiPhotoAlbum album, int groupId) {
        CreateEditAlbumFragment frg = new CreateEditAlbumFragment();

        Bundle args = new Bundle();

        Logger.log("CreateEditAlbumFragment newInstance()");

        args.putParcelable("arg.album", album);
        args.putInt("arg.group_id", groupId);

        frg.setArguments(args);
        return frg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.trace(32);

        View root = inflater.inflate(R.layout.fragment_create_album, container, false);

        titleEdit = (EditText) root.findViewById(R.id.edit_title);
        descriptionEdit = (EditText) root.findViewById(R.id.edit_description);

        spinnerLayout1 = root.findViewById(R.id.spinner1);
        spinnerLayout2 = root.findViewById(R.id.spinner2);
        privacySpinner = (Spinner) root.findViewById(R.id.spinner_privacy_album);
        commentPrivacySpinner = (Spinner) root.findViewById(R.id.spinner_privacy_comment);

        uploadByAdminsCheckBox = (AppCompatCheckBox) root.findViewById(R.id.checkbox_upload_by_admins);
        commentsDisabledCheckBox = (AppCompatCheckBox) root.findViewById(R.id.checkbox_comments_disabled);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        album = args.getParcelable("arg.album");

        if (album != null) {
            titleEdit.setText(album.title);
            // Puts the cursor after the prefilled text instead of at its start.
            titleEdit.setSelection(titleEdit.getText().length());
            descriptionEdit.setText(album.description);
            descriptionEdit.setSelection(descriptionEdit.getText().length());
        }

        groupId = args.getInt("arg.group_id", -1);

        if (groupId > 0) {
            spinnerLayout1.setVisibility(View.GONE);
            spinnerLayout2.setVisibility(View.GONE);

            Drawable arrow = new ArrowDrawable(getActivity());
            // setCompoundDrawables draws nothing without bounds, so each arrow is given its
            // intrinsic size first. Each checkbox gets its own ArrowDrawable instance.
            arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
            uploadByAdminsCheckBox.setCompoundDrawables(null, null, arrow, null);

            arrow = new ArrowDrawable(getActivity());
            arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
            commentsDisabledCheckBox.setCompoundDrawables(null, null, arrow, null);

            if (album != null) {
                uploadByAdminsCheckBox.setChecked(album.upload_by_admins_only);
                commentsDisabledCheckBox.setChecked(album.comments_disabled);
            }
        } else {
            uploadByAdminsCheckBox.setVisibility(View.GONE);
            commentsDisabledCheckBox.setVisibility(View.GONE);

            // Both spinners start with the basic permission list.
            int entries_privacy = R.array.entries_album_permissions;
            int entries_comment = R.array.entries_album_permissions;

            // If the stored view privacy has no predefined setting (getPrivacySetting() returns
            // null), the extended entry list is used instead; the comment spinner below follows
            // the same rule.
            if (album != null && album.privacy_view != null && album.privacy_view.getPrivacySetting() == null) {
                entries_privacy = R.array.entries_extended_album_permissions;
            }
            if (album != null && album.privacy_comment != null && album.privacy_comment.getPrivacySetting() == null) {
                entries_comment = R.array.entries_extended_album_permissions;
            }
            ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(getActivity(),
                    entries_privacy,
                    R.layout.spinner_simple_item);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            privacySpinner.setAdapter(adapter1);

            ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(getActivity(),
                    entries_comment,
                    R.layout.spinner_simple_item);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            commentPrivacySpinner.setAdapter(adapter2);

            if (album != null && album.privacy_view != null) {
                // The stored privacy is turned into a spinner position, so that position has to
                // fall within the entry list chosen above.
                privacySpinner.setSelection(album.privacy_view.getPredefinedPrivacyPos());
            }
            if (album != null && album.privacy_comment != null) {
                commentPrivacySpinner.setSelection(album.privacy_comment.getPredefinedPrivacyPos());
            }
        }

        // Without this call the done item from onCreateOptionsMenu is never added to the menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done, menu);

        MenuItem item = menu.findItem(R.id.id_done);
        if (item != null) {
            StateListDrawable stateDrawable = new StateListDrawable();
            // StateListDrawable uses the first state set that matches, so the disabled icon is
            // added first. The empty set matches every state, so it has to come last as the
            // default icon.
            stateDrawable.addState(new int[] {-android.R.attr.state_enabled},
                    IconLoader.getDrawable(TheApp.getInstance(), R.drawable.ic_bar_check_30_svg));
            stateDrawable.addState(new int[] {}, IconLoader.getDrawable(TheApp.getInstance(), R.drawable.ic_bar_check_svg));
            item.setIcon(stateDrawable);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Whether the arguments held an album decides between editing and creating.
        if (item.getItemId() == R.id.id_done) {
            if (album != null) {
                saveAlbum();
            } else {
                createAlbum();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void saveAlbum() {
        String title = titleEdit.getText().toString();
        // A title shorter than 2 characters, such as "A", only shows a toast; no request is sent
        // and loading is not shown.
        if (title.length() < 2) {
            Toast.makeText(getActivity(), TheApp.getInstance().getString(R.string.error_enter_album_title),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading();
        // The album object is changed before the request is sent, and the edit result later
        // returns this same object.
        album.title = title;
        album.description = descriptionEdit.getText().toString();

        if (groupId > 0) {
            album.upload_by_admins_only = uploadByAdminsCheckBox.isChecked();
            album.comments_disabled = commentsDisabledCheckBox.isChecked();

            editRequestTag = ApiRequests.editGroupAlbum(album.id, album.owner_id, title, descriptionEdit.getText().toString(),
                    uploadByAdminsCheckBox.isChecked(), commentsDisabledCheckBox.isChecked(), commandReceiver);
        } else {
            // The fallback is null here, so a spinner position with no privacy string sends null
            // instead of a one-item list, and that privacy field is left out of the edit.
            String album_privacy = VKPrivacy.getPrivacyStringByPos(privacySpinner.getSelectedItemPosition(), null);
            String comment_privacy = VKPrivacy.getPrivacyStringByPos(commentPrivacySpinner.getSelectedItemPosition(), null);
            editRequestTag = ApiRequests.editAlbum(album.id, album.owner_id, title, descriptionEdit.getText().toString(),
                    album_privacy != null ? Collections.singletonList(album_privacy) : null,
                    comment_privacy != null ? Collections.singletonList(comment_privacy) : null, commandReceiver);
        }

    }

    public void createAlbum() {
        String title = titleEdit.getText().toString();
        if (title.length() < 2) {
            Toast.makeText(getActivity(), TheApp.getInstance().getString(R.string.error_enter_album_title),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading();

        if (groupId > 0) {
            createRequestTag = ApiRequests.createGroupAlbum(title, descriptionEdit.getText().toString(), groupId,
                    uploadByAdminsCheckBox.isChecked(), commentsDisabledCheckBox.isChecked(), commandReceiver);
        } else {
            // Here the fallback is "only_me", so createAlbum always sends two one-item privacy
            // lists.
            String viewPrivacy = VKPrivacy.getPrivacyStringByPos(privacySpinner.getSelectedItemPosition(), "only_me");
            String commentPrivacy = VKPrivacy.getPrivacyStringByPos(commentPrivacySpinner.getSelectedItemPosition(), "only_me");
            createRequestTag = ApiRequests.createAlbum(title, descriptionEdit.getText().toString(),
                    Collections.singletonList(viewPrivacy), Collections.singletonList(commentPrivacy), commandReceiver);
        }
    }


    @Override
    public void onRequestFailed(String tag, ExceptionWithErrorCode errorCode, ApiRequest<?> apiRequest) {
        hideProgressDialog();

        super.onRequestFailed(tag, errorCode, apiRequest);
    }

    @Override
    public void showResult(String tag, Object data) {
        // On a create result, the album returned by the API is passed back to the calling
        // activity.
        if (TextUtils.equals(createRequestTag, tag)) {
            hideProgressDialog();

            Activity a = getActivity();
            // If the fragment is no longer attached, getActivity() returns null and no result is
            // delivered.
            if (a != null) {
                Intent intent = new Intent();
                intent.putExtra("extra.EXTRA_ALBUM", (VKApiPhotoAlbum) data);
                a.setResult(Activity.RESULT_OK, intent);
                a.finish();
            }
        } else if (TextUtils.equals(editRequestTag, tag)) {
            hideProgressDialog();

            Activity a = getActivity();
            if (a != null) {
                Intent intent = new Intent();
                intent.putExtra("extra.EXTRA_ALBUM", album);
                a.setResult(Activity.RESULT_OK, intent);
                a.finish();
            }
        } else {
            super.showResult(tag, data);
        }


    }

}
