/*
 * Manages one group chat's members and settings. The member list comes from a single request, and
 * menu items and member taps open dialogs whose answers return through onConfirm, or through
 * onItemUpdate for the photo source. Each answer starts one request through run, and its tag in
 * actionRequest lets showResult and onRequestFailed find its result. Adding a member first fetches
 * the user's friends, keeps those who are not members, and offers them in a list. A finished
 * action sets RESULT_OK, and an answer equal to the current user's id closes the screen.
 */
package app.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKUsersArray;
import com.vk.sdk.api.model.conversation.VKApiConversation;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import java.util.ArrayList;

import api.ApiRequests;
import app.dialog.EditTextDialogFragment;
import app.dialog.MessageDialog;
import app.dialog.StatesListDialogFragment;
import net.ApiRequest;

/**
 * A group chat's settings (EditChatActivity): its members, a tap on one asks to remove them, and
 * the menu changes the title and the photo (PhotoSourceDialog: gallery, camera or delete, which
 * the activity hands to onItemUpdate), adds one of the user's friends or leaves the chat. A change
 * sets RESULT_OK, so the chat reloads.
 */
public class EditChatFragment extends RowsListFragment<VKUsersArray, VKApiUserFull> {

    /**
     * onConfirm routes on these ids. The remove dialog's extra is a user id as text, and the add
     * dialog answers with a list position.
     */
    private static final int DIALOG_TITLE = 7001;
    private static final int DIALOG_REMOVE = 7002;
    private static final int DIALOG_ADD = 7003;
    private static final int DIALOG_LEAVE = 7004;
    /**
     * Serves as both the camera permission request code and the capture activity's request code,
     * so onRequestPermissionsResult and onActivityResult each match it.
     */
    private static final int REQUEST_CAMERA = 323;

    private VKApiConversation conversation;
    private int peerId;
    /**
     * Tag of the latest rename, remove, add, leave or photo request that run started; showResult
     * and onRequestFailed compare against it.
     */
    private String actionRequest;
    private String friendsRequest;
    /**
     * Friends who are not members, kept in the same order as the names in the add dialog, so a
     * picked position indexes this list.
     */
    private final ArrayList<VKApiUserFull> candidates = new ArrayList<>();
    /**
     * Where the camera is told to write the photo; onActivityResult uploads this Uri rather than
     * reading the returned Intent.
     */
    private Uri cameraUri;

    /**
     * Registered in a field initializer, so registration happens while the fragment is
     * constructed, which registerForActivityResult requires; the picker passes null when nothing
     * is picked.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> photoPicker =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::onPhotoPicked);

    public static EditChatFragment newInstance(VKApiConversation conversation) {
        EditChatFragment fragment = new EditChatFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg.conversation", conversation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conversation = getArguments().getParcelable("arg.conversation");
        // Every chat request below is sent for this id.
        peerId = conversation.getDialogId();
        setHasOptionsMenu(true);
    }

    @Override
    protected String getMainRequestTag(boolean inBackground) {
        return ApiRequests.getChatMembers(peerId, commandReceiver);
    }

    @Override
    protected String getMoreRequestTag() {
        // Members arrive in one request, so there is never a next page.
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_chat, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.id_chat_title) {
            showDialog(EditTextDialogFragment.newInstance(DIALOG_TITLE, getString(R.string.label_title_chat_name), null,
                    getString(R.string.label_chat_name_hint), conversation.getTitle(), false), "edit_dialog");
        } else if (id == R.id.id_chat_photo) {
            showDialog(PhotoSourceDialog.newWithDeleteInstance(), "photo_chooser");
        } else if (id == R.id.id_add_member) {
            showLoading();
            // The friends arrive in showResult, which builds the add dialog from them.
            friendsRequest = ApiRequests.getMyFriends(commandReceiver);
        } else if (id == R.id.id_leave_chat) {
            confirm(DIALOG_LEAVE, getString(R.string.label_leave_chat_question), null);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void confirm(int dialogId, String question, String extra) {
        // The extra comes back as onConfirm's data, e.g. "12345" for the member to remove.
        showDialog(MessageDialog.newInstanceWithCancel(dialogId, 0, getString(R.string.title_confirmation), question,
                getString(R.string.label_yes), true, extra, 0), "confirm_dialog");
    }

    @Override
    public void onConfirm(int id, Object data) {
        // An empty title matches no branch, and the last test keeps it from reaching super, so it
        // is dropped.
        if (id == DIALOG_TITLE && !TextUtils.isEmpty((String) data)) {
            run(ApiRequests.editChat(peerId, (String) data, commandReceiver));
        } else if (id == DIALOG_REMOVE) {
            // The extra is the member's id as text, set by onItemClick.
            run(ApiRequests.removeChatUser(peerId, Integer.parseInt((String) data), commandReceiver));
        } else if (id == DIALOG_LEAVE) {
            run(ApiRequests.removeChatUser(peerId, Integer.parseInt(ApiRequests.getInstance().getCurrentUserId()), commandReceiver));
        } else if (id == DIALOG_ADD && (Integer) data >= 0) {
            run(ApiRequests.addChatUser(peerId, candidates.get((Integer) data).id, commandReceiver));
        } else if (id != DIALOG_TITLE) {
            super.onConfirm(id, data);
        }
    }

    private void run(String request) {
        // The progress shows before the tag is stored; showResult or onRequestFailed hides it when
        // the answer comes.
        showLoading();
        actionRequest = request;
    }

    /** The photo source: 0 the gallery, 1 the camera, 2 deletes the chat's photo. */
    public void onItemUpdate(int which) {
        if (which == 0) {
            photoPicker.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        } else if (which == 1) {
            // Without the permission, this call only asks for it and ends; a grant re-enters
            // onItemUpdate(1) from onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                return;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "chat");
            // An empty MediaStore image entry gives the camera a Uri to write the full-size photo
            // to.
            cameraUri = TheApp.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri), REQUEST_CAMERA);
        } else if (which == 2) {
            run(ApiRequests.deleteChatPhoto(peerId, commandReceiver));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onItemUpdate(1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture is not RESULT_OK, so it goes to super and nothing is uploaded.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            onPhotoPicked(cameraUri);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onPhotoPicked(Uri uri) {
        if (uri != null) {
            run(ApiRequests.setChatPhoto(peerId, uri, commandReceiver));
        }
    }

    @Override
    public void showResult(String tag, Object result) {
        if (TextUtils.equals(tag, friendsRequest)) {
            hideProgressDialog();
            // Rebuilt on each friends answer so the positions match the names just shown. For
            // example, friends A, B and C with B already a member give candidates A and C, and
            // picking position 1 adds C.
            candidates.clear();
            ArrayList<String> names = new ArrayList<>();
            for (VKApiUserFull friend : (VKUsersArray) result) {
                if (!isMember(friend.id)) {
                    candidates.add(friend);
                    names.add(friend.full_name);
                }
            }
            showDialog(StatesListDialogFragment.newInstance(DIALOG_ADD, getString(R.string.label_add_member), null, names, -1), "add_dialog");
        } else if (TextUtils.equals(tag, actionRequest)) {
            hideProgressDialog();
            // Any finished action marks the result for the caller, even when the screen stays
            // open.
            getActivity().setResult(Activity.RESULT_OK);
            // An Integer answer equal to the current user's id is taken as the user leaving, so
            // the screen finishes.
            if (result instanceof Integer && (Integer) result == Integer.parseInt(ApiRequests.getInstance().getCurrentUserId())) {
                getActivity().finish();
            } else {
                onPlaybackStopped();
            }
        } else {
            super.showResult(tag, result);
        }
    }

    @Override
    public void onRequestFailed(String tag, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        // Only this fragment's own progress is hidden here; every failure still reaches super.
        if (TextUtils.equals(tag, actionRequest) || TextUtils.equals(tag, friendsRequest)) {
            hideProgressDialog();
        }
        super.onRequestFailed(tag, ex, request);
    }

    private boolean isMember(int userId) {
        // Linear scan of the shown members; the friends loop calls it once per friend.
        for (VKApiUserFull member : rows().getItems()) {
            if (member.id == userId) {
                return true;
            }
        }
        return false;
    }

    // rows

    @Override
    public String getTitle(VKApiUserFull user) {
        return user.full_name;
    }

    @Override
    public String getImageUrl(VKApiUserFull user) {
        return user.photo_100;
    }

    @Override
    public void onItemClick(VKApiUserFull user) {
        // The current user is never offered for removal; leaving goes through the menu's own
        // confirmation.
        if (!ApiRequests.getInstance().isCurrentUser(user.id)) {
            confirm(DIALOG_REMOVE, getString(R.string.label_remove_member_question, user.full_name), String.valueOf(user.id));
        }
    }
}
