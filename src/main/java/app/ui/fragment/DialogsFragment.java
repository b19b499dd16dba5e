/*
 * Shows the user's conversation list and can also act as a picker that hands pending forwarded
 * messages, attachments, text, photos or a file to the conversation the user taps. Arguments
 * written by createWithArgs are unpacked in onCreate into fields that decide both the adapter's
 * divider and where a click leads. Rows come first from the local conversation cursor, then from
 * API pages of 100. A local broadcast receiver, registered in onAttach and removed in onDetach,
 * pushes incoming messages into the adapter. A long click stores the row in currentDialog and
 * opens an action list answered in onConfirm with code 10; deleting then needs a second
 * confirmation, code 12, whose request tag lets showResult route the reply to the adapter.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.storage.manager.ConversationStorage;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiMessage;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.conversation.VKApiConversation;
import com.vk.sdk.api.model.conversation.VKApiConversations;

import adapter.BaseListAdapter;
import app.newsfeed.DialogsAdapter;
import api.ApiRequests;
import api.IntentFactory;
import app.dialog.ListDialogFragment;
import app.dialog.MessageDialog;
import net.ApiRequest;
import net.ConversationMapper;
import settings.AppSettings;
import util.IoUtils;
import util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public class DialogsFragment extends RecyclerListFragment<VKApiConversations> {

    /**
     * Bundle keys for the arguments written by createWithArgs and read back in onCreate;
     * ARG_CURRENT_DIALOG is used only in the saved instance state.
     */
    private static final String ARG_TYPE = "arg.ARG_TYPE";
    private static final String ARG_FORWARD_MESSAGES = "arg.FORWARD_MESSAGES";

    private static final String ARG_FORWARD_MESSAGES_AUTHORS = "arg.FORWARD_MESSAGES_AUTHORS";
    private static final String ARG_ATTACHMENTS = "arg.ATTACHMENTS";
    private static final String ARG_TEXT = "arg.TEXT";
    private static final String ARG_PHOTOS = "arg.PHOTOS";
    private static final String ARG_FILE = "arg.FILE";
    private static final String ARG_CURRENT_DIALOG = "arg.ARG_CURRENT_DIALOG";

    /**
     * Pending content from the arguments; when any of it is non-null the list works as a picker:
     * the divider is hidden, clicks pass it on, and the activity finishes after a choice.
     */
    private VKList<VKApiMessage> forwardMessages;
    private VKAttachments attachments;
    private ArrayList<AuthorHolder> authors;
    private String text;
    private ArrayList<Uri> photos;
    private Uri file;
    /**
     * Mode from ARG_TYPE; createEmpty passes 0, and 2 makes a click open the analyzer instead of a
     * chat.
     */
    private int argType;

    /**
     * Conversation last long-clicked; onConfirm's star toggle acts on it, and it is kept in the
     * saved state so the result still finds it after the fragment is recreated.
     */
    private VKApiConversation currentDialog;

    /**
     * Passes each message-received broadcast to the adapter with the dialog id (0 when the extra
     * is absent), the message and its author.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action would make the string switch throw, so such intents are dropped first.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            switch (intent.getAction()) {
                case "com.welvevik.vkfree.MESSAGE_RECEIVED": {
                    int dialogId = intent.getIntExtra("com.welvevik.vkfree.EXTRA_DIALOG_ID", 0);
                    VKApiMessage lastMessage = intent.getParcelableExtra("com.welvevik.vkfree.EXTRA_MSG");
                    AuthorHolder user = intent.getParcelableExtra("com.welvevik.vkfree.EXTRA_USER");
                    ((DialogsAdapter) adapter).onMessageReceived(dialogId, lastMessage, user);
                }
                break;
            }
        }
    };

    private boolean           lastInvisibleMode;
    /**
     * Tag of the delete request in flight, compared in showResult; it stays null until a delete is
     * confirmed.
     */
    private String            pendingRequestId;

    public DialogsFragment() {
        // Snapshot of the mode, so onResume can tell when the setting changed while the fragment was
        // away.
        lastInvisibleMode = AppSettings.isInvisibleMode();
    }

    /**
     * Type 0 with no pending content, which is the plain conversation list.
     */
    public static DialogsFragment createEmpty() {
        return createWithArgs(0, null, null, null, null, null, null);
    }

    public static DialogsFragment createWithArgs(int type, VKList<VKApiMessage> forwardMessages, ArrayList<AuthorHolder> authors, VKAttachments attachments, String text, ArrayList<Uri> photos, Uri file) {
        DialogsFragment fragment = new DialogsFragment();

        Bundle args = new Bundle();
        Logger.trace("DialogsFragment newInstance()");
        args.putInt(ARG_TYPE, type);
        // Authors are stored only together with forwarded messages, so authors passed without
        // messages are dropped.
        if (forwardMessages != null) {
            args.putParcelable(ARG_FORWARD_MESSAGES, forwardMessages);
            args.putSerializable(ARG_FORWARD_MESSAGES_AUTHORS, authors);
        }
        if (attachments != null) {
            args.putParcelable(ARG_ATTACHMENTS, attachments);
        }
        if (text != null) {
            args.putString(ARG_TEXT, text);
        }
        if (photos != null) {
            args.putParcelableArrayList(ARG_PHOTOS, photos);
        }
        if (file != null) {
            args.putParcelable(ARG_FILE, file);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        // getArguments must be non-null here, so the fragment has to come from createEmpty or
        // createWithArgs; the bare constructor sets no arguments.
        argType = getArguments().getInt(ARG_TYPE);
        forwardMessages = getArguments().getParcelable(ARG_FORWARD_MESSAGES);
        attachments = getArguments().getParcelable(ARG_ATTACHMENTS);
        authors = (ArrayList<AuthorHolder>) getArguments().getSerializable(ARG_FORWARD_MESSAGES_AUTHORS);
        text = getArguments().getString(ARG_TEXT);
        photos = getArguments().getParcelableArrayList(ARG_PHOTOS);
        file = getArguments().getParcelable(ARG_FILE);

        // currentDialog is restored only on recreation; a fresh fragment starts with none.
        if (state != null) {
            currentDialog = state.getParcelable(ARG_CURRENT_DIALOG);
        }
    }

    @Override
    protected void onMoreDataLoaded(Object data) {
        ((DialogsAdapter) adapter).appendItems((ArrayList<ConversationStorage.ConversationItem>) data);
    }

    @Override
    protected BaseListAdapter createAdapter() {
        // The divider appears only when no content is pending, i.e. in the plain list.
        boolean showDivider = forwardMessages == null && attachments == null && text == null && photos == null && file == null;
        return new DialogsAdapter(getActivity(), dialogsListener, getImageLoader(), recyclerView.getRecycledViewPool(), showDivider);
    }

    @Override
    protected String getEmptyMessage() {
        // While a refresh is pending, or when dialogs are not hidden in invisible mode, the empty
        // text is blank; otherwise the label explains why the list is empty.
        if (refreshPending || !AppSettings.hideDialogsInInvisibleMode()) {
            return "";
        } else {
            return TheApp.getContext().getString(R.string.label_no_dialogs_invisible_mode);
        }
    }

    @Override
    protected boolean shouldShowContentOnEmpty() {
        return !AppSettings.hideDialogsInInvisibleMode();
    }

    @Override
    protected void onEmptyLoaded() {
        // Posting runs updateEmptyText later from the view's message queue, after this load
        // callback has returned.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                updateEmptyText();
            }
        });
    }

    @Override
    protected void onDataLoaded(Object data) {
        ((DialogsAdapter) adapter).setItems((ArrayList<ConversationStorage.ConversationItem>) data);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_list_dialogs;
    }

    /**
     * Rows for which readConversation returns null are skipped; a null or empty cursor gives an
     * empty list, and the cursor is closed in finally even if reading throws.
     */
    @Override
    protected ArrayList<ConversationStorage.ConversationItem> getItems2() {
        ArrayList<ConversationStorage.ConversationItem> data = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = ConversationStorage.queryConversations();

            // moveToFirst must succeed before the do-while, because the loop body reads the
            // current row before advancing.
            if (cursor == null || !cursor.moveToFirst()) return data;

            Logger.debug(128, "LoadCursorAsyncTask from database, count", cursor.getCount());
            VKApiConversation conv;
            do {
                conv = ConversationStorage.readConversation(cursor);
                if (conv != null) {
                    data.add(new ConversationStorage.ConversationItem(conv, ConversationStorage.readExtras(cursor)));
                }

            } while (cursor.moveToNext());
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        return data;
    }

    @Override
    public void onPlaybackStarted() {
        // Forwarding takes precedence over sharing; both hand off and finish the activity, while
        // the plain case opens a new message and keeps the list.
        if (forwardMessages != null || attachments != null) {
            startActivity(IntentFactory.forwardIntent(forwardMessages, authors, attachments));
            finishActivity();

        } else if (text != null || photos != null || file != null) {
            startActivity(IntentFactory.shareIntent(text, file, photos));
            finishActivity();

        } else {
            startActivity(IntentFactory.newMessageIntent());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (totalCount > 0) {
            onPlaybackPaused();
        }

        // Compares with the snapshot taken in the constructor or at the previous resume, so the
        // adapter is told only about a real change.
        if (lastInvisibleMode != AppSettings.isInvisibleMode()) {
            lastInvisibleMode = AppSettings.isInvisibleMode();
            ((DialogsAdapter) adapter).onSettingsChanged();
        }
    }

    @Override
    public void onDetach() {
        // Unregisters from the same application-context manager used in onAttach.
        LocalBroadcastManager.getInstance(TheApp.getContext()).unregisterReceiver(messageReceiver);
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARG_CURRENT_DIALOG, currentDialog);
    }

    @Override
    public String getMainRequestTag(boolean all) {
        // First page: offset 0, 100 conversations; the all flag does not change the request.
        return ApiRequests.getConversations(0, 100, this.commandReceiver);
    }

    @Override
    public String getMoreRequestTag() {
        // The next page starts at the adapter's item count, so with 100 rows loaded it asks for
        // offset 100.
        return ApiRequests.getConversations(adapter.getItemCount(), 100, this.commandReceiver);
    }

    @Override
    protected ArrayList<ConversationStorage.ConversationItem> convertData(VKApiConversations vkConversations) {
        // Kept for onResume, which refreshes only when this is positive.
        totalCount = vkConversations.getCount();

        return ConversationMapper.toItems(vkConversations);
    }

    @Override
    public void showResult(String reqTag, Object data) {
        // Only the delete reply carries an Integer, handed to the adapter so it can remove that
        // dialog.
        if (TextUtils.equals(reqTag, pendingRequestId)) {
            hideProgressDialog();
            ((DialogsAdapter) adapter).onDialogDeleted((Integer) data);

        } else {
            super.showResult(reqTag, data);
        }
    }

    @Override
    public void onConfirm(int requestCode, Object arg) {
        // Code 10 is the action list opened in onDialogLongClick.
        if (requestCode == 10) {
            String dialogId = (String) arg;
            // the tag ends with the index of the chosen action
            String[] parts = dialogId.split("_");
            // Only the last part is parsed, so an arg of "42_1" gives index 1.
            final int index = Integer.parseInt(parts[parts.length - 1]);
            // Index 0 asks for confirmation first; the whole arg goes along as the extra so code
            // 12 can read the dialog id from its first part.
            if (index == 0) {
                DialogFragment dialog = new MessageDialog.Builder(12,
                    getString(R.string.title_confirmation), getString(R.string.label_delete_chat_warning))
                    .setExtra(dialogId)
                    .setConfirmText(getString(R.string.label_yes))
                    .setCancelText(getString(R.string.label_no))
                    .build();
                dialog.setCancelable(true);
                showDialog(dialog, "msg_actions_dialog");
            } else if (index == 1) {
                if (currentDialog != null) {
                    // Flips the flag, then mirrors it into the stored set of starred ids (kept as
                    // strings), starting a new TreeSet when none is stored.
                    currentDialog.setStarred(!currentDialog.getStarred());

                    Set<String> set = AppSettings.getStarredDialogIds();
                    if (set == null) {
                        set = new TreeSet<>();
                    }

                    String dialogId2 = String.valueOf(currentDialog.getDialogId());
                    if (currentDialog.getStarred()) {
                        set.add(dialogId2);
                    } else {
                        set.remove(dialogId2);
                    }

                    AppSettings.setStarredDialogIds(set, false);
                    ((DialogsAdapter) adapter).onStarredChanged();
                }
            }
        } else if (requestCode == 12) {
            // With arg "42_0" the first part gives dialog 42 to delete; the returned tag is kept
            // for showResult.
            showLoading();
            String dialogId = (String) arg;
            pendingRequestId = ApiRequests.deleteConversation(Integer.parseInt(dialogId.split("_")[0]), commandReceiver);

        } else {
            super.onConfirm(requestCode, arg);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered against the application context and paired with the unregister in onDetach.
        LocalBroadcastManager.getInstance(TheApp.getContext()).registerReceiver(messageReceiver, new IntentFilter("com.welvevik.vkfree.MESSAGE_RECEIVED"));
    }

    @Override
    public void onRequestFailed(String reqTag, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        // Progress is hidden on any failure, so a failed delete does not leave the loading dialog
        // up.
        hideProgressDialog();
        super.onRequestFailed(reqTag, ex, request);
    }

    /**
     * Receives row events from the adapter; clicks use the pending-content fields to pick the
     * intent.
     */
    private DialogsAdapter.DialogsAdapterListener dialogsListener = new DialogsAdapter.DialogsAdapterListener() {

        @Override
        public void onNewChatClick() {
            startActivity(IntentFactory.newChatIntent());
        }

        @Override
        public void onProfileClick(String id) {
            startActivity(IntentFactory.profileIntent(Integer.parseInt(id)));
        }

        @Override
        public void onDialogLongClick(final VKApiConversation conversation) {
            // Stored before the dialog opens so onConfirm can find the conversation, and saved
            // with the instance state.
            currentDialog = conversation;
            // The label list depends on the starred state, while onConfirm treats index 1 of
            // either list as the star toggle.
            String[] msgActions = TheApp.getContext().getResources().getStringArray(conversation.getStarred() ?
                    R.array.msg_actions_starred : R.array.msg_actions);

            DialogFragment dialog = ListDialogFragment.newInstanceWithoutImages(10,
                    TheApp.getContext().getString(R.string.title_actions),
                    String.valueOf(conversation.getDialogId()),
                    new ArrayList<>(Arrays.asList(msgActions)),
                    false);
            dialog.setCancelable(true);
            showDialog(dialog, "msg_actions_dialog");
        }

        @Override
        public void onDialogClick(VKApiConversation conversation, HashMap<Integer, AuthorHolder> authors) {
            // In mode 2 chats only get a non-cancelable warning; a person's dialog opens the
            // analyzer and finishes the activity.
            if (argType == 2) {
                if (conversation.isChat()) {
                    DialogFragment dialog =
                        MessageDialog.newInstance(100099, 0,
                            TheApp.getContext().getResources().getString(R.string.label_warning),
                            TheApp.getContext().getResources().getString(R.string.label_analyzer_no_data_for_chats));
                    dialog.setCancelable(false);
                    showDialog(dialog,  "ErrorDialogFragment");
                } else {
                    // The authors map is keyed by dialog id, so the lookup can return null.
                    AuthorHolder user = authors.get(conversation.getDialogId());
                    startActivity(IntentFactory.analyzerIntent(conversation.getDialogId(), user));
                    finishActivity();
                }
                return;
            }

            // Chats use the conversation's own title and photo; person dialogs use the author
            // found in the map.
            if (conversation.isChat()) {
                startActivity(IntentFactory.chatIntent(conversation.getDialogId(), conversation.getTitle(), conversation.getPhoto(), true, forwardMessages, DialogsFragment.this.authors,
                    attachments, text, photos, file));

            } else {
                AuthorHolder user = authors.get(conversation.getDialogId());
                // With no author known the click is ignored, and the activity stays open.
                if (user == null) return;
                startActivity(IntentFactory.chatIntent(conversation.getDialogId(), user.getName(), user.photo, false, forwardMessages, DialogsFragment.this.authors,
                    attachments, text, photos, file));
            }

            // Since && binds tighter than ||, an empty forward list alone does not finish the
            // activity; any other pending content does.
            if (forwardMessages != null && forwardMessages.size() > 0 ||
                attachments != null ||
                text != null ||
                photos != null ||
                file != null) {
                finishActivity();
            }
        }
    };
}
