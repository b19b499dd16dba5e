/*
 * Runs one conversation screen. It first shows the message history cached on the device, then
 * loads pages from the server, and public methods such as onNewMessage, onMessageRemoved and
 * markReadUpTo keep the list current. Each server call goes through ApiRequests with
 * commandReceiver, and the id string it returns is kept in a field for that purpose; showResult
 * and onRequestFailed match the incoming id against those fields to route each result. A
 * plain-text send adds a placeholder message, records the request in pendingSends, and swaps the
 * placeholder for the confirmed message when the result arrives. The RecyclerView switches between
 * a history adapter and a search adapter, and a single MediaPlayer plays voice messages, with
 * static fields holding its progress.
 */
package app.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.commands.AddVoteCommand;
import com.welvevik.vkfree.commands.CommandService;
import com.welvevik.vkfree.storage.manager.DocumentStorage;
import com.welvevik.vkfree.ui.BaseActivity;
import com.welvevik.vkfree.ui.DialogActivity;
import com.welvevik.vkfree.ui.ThemeUtils;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.welvevik.vkfree.ui.refresh.SwipeRefreshLayout;
import com.welvevik.vkfree.ui.view.MultiSwipeRefreshLayout;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;
import com.devlomi.record_view.RecordView;
import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiDialogsWithProfiles;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKApiMessage;
import com.vk.sdk.api.model.VKApiMessagesWithProfiles;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKApiPoll;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiPreview;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKMessagesArray;
import com.vk.sdk.api.model.conversation.VKApiConversation;
import com.vk.sdk.util.VKUtil;

import api.ApiRequests;
import api.IntentFactory;

import app.dialog.ListDialogFragment;
import app.dialog.MessageDialog;
import app.newsfeed.ThreadItemsAdapter;

import graphics.IconLoader;

import net.ApiRequest;

import settings.AppSettings;

import recorder.RecordListener;

import shortcut.ShortcutUpdater;

import util.AttachmentHelper;
import util.ClipboardUtils2;
import util.IoUtils;
import util.Logger;
import util.UserFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import top.oply.opuslib.OpusService;

public class MessagesFragment extends AttachmentsFragment {
    /**
     * Values of chatType, read from the "arg.type" argument. Any other value falls to the branches
     * that treat the peer as a single user, such as the presence subtitle and the user menu.
     */
    private static final int CHAT_TYPE_CHAT = 1;
    private static final int CHAT_TYPE_CHANNEL = 2;
    private static final int CHAT_TYPE_TICKET = 3;

    /**
     * Request codes for the dialogs shown here. onConfirm and onCancel2 switch on them to tell
     * which dialog answered, next to literal codes such as 1006, 1101 and 10066329.
     */
    private static final int DIALOG_ID_CONTEXT_MENU = 10;
    private static final int DIALOG_ID_DELETE_ALL = 12;
    private static final int DIALOG_ID_ANALYZER_SAVE = 13;
    private static final int DIALOG_ID_PROGRESS = 14;
    private static final int DIALOG_ID_EXPORT = 15;

    /**
     * Playback state of the single voice-message player. It is public and static so code outside
     * this instance can read it. The player listeners and onAudioMessageClick write it, and
     * onPause and onDestroy clear playingUrl. Times are in milliseconds, as MediaPlayer reports
     * them.
     */
    public static int audioDuration;
    public static int playPosition;
    public static boolean audioPlaying;
    public static String playingUrl;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * messagesAdapter holds the history. searchAdapter is created on first use by
     * showSearchResults and dropped by exitSearchMode. Code that must work in either mode reads
     * recyclerView.getAdapter() rather than a specific field.
     */
    private ThreadItemsAdapter messagesAdapter;
    private ThreadItemsAdapter searchAdapter;

    /**
     * Messages queued to be forwarded or replied to with the next send, with the authors needed to
     * draw them. onActivityCreated restores them from saved state first and falls back to the
     * fragment arguments.
     */
    private VKList<VKApiMessage> forwardMessages;
    private ArrayList<AuthorHolder> forwardAuthors;

    private View postButton;
    private RecordView recordView;
    /**
     * Set when a finished recording has been attached. UiEventReceiver clears it and sends the
     * message when the recorder's completion event arrives.
     */
    private boolean audioSent;

    private ImageView scrollImage;
    private View scrollButton;
    private TextView msgCounter;
    /**
     * scrollButtonVisible makes the show and hide animations run once per change. newMessageCount
     * is the number shown on msgCounter and goes back to 0 when the button hides.
     */
    private boolean scrollButtonVisible;
    private int newMessageCount;

    private int peerId;
    private String title;
    private String url;
    private int chatType;
    /**
     * Text of the last plain-text send. It is kept so it can be put back in the input if that send
     * fails with a connection error, and it is cleared when a send is confirmed.
     */
    private String draftText;

    /**
     * Id of the latest request of each kind. Starting a new request overwrites its field, so
     * showResult only matches the newest result of that kind. The delete-all request's id is kept
     * in exportRequest, and the denyMessages request's id in unblockRequest.
     */
    private String loadRequest;
    private String refreshRequest;
    private String searchRequest;
    private String olderRequest;
    private String pinnedRequest;
    private String deleteRequest;
    private String dialogInfoRequest;
    private String markReadRequest;
    private String exportRequest;
    private String shareRequest;
    private String starRequest;
    private String unstarRequest;
    private String pinRequest;
    private String unpinRequest;
    private String actionRequest;
    private String allowMessagesRequest;
    private String leaveRequest;
    private String unblockRequest;

    /**
     * Uri of the exported conversation from the share request's result. It is used when the export
     * confirmation is accepted.
     */
    private Uri exportUri;

    /**
     * Set by loadMessages and searchMessages. LoadMessagesTask skips its own reload once this is
     * true.
     */
    private boolean messagesLoading;
    /**
     * Whether the peer refuses messages. It chooses between the allow and the deny request in the
     * menu and is saved across recreation.
     */
    private boolean messagesBlocked;
    private View emptyText;
    private View emptyBot;

    private View loadingView;
    private MultiSwipeRefreshLayout swipeRefresh;

    private View pinnedPanel;
    private TextView pinnedAuthor;
    private TextView pinnedDate;
    private TextView pinnedText;
    private View pinnedClose;

    private ActionMode actionMode;

    private String searchQuery;

    private Handler handler2 = new Handler();
    /**
     * Maps each send request id to the id of its on-screen placeholder. The value is 0 when no
     * placeholder was added, as with attachment sends and txt sends. While the map is not empty,
     * onNewMessage ignores outgoing messages.
     */
    private ConcurrentHashMap<String, Integer> pendingSends = new ConcurrentHashMap<>();

    private VKApiConversation conversation;

    /**
     * leftChat hides the leave item after a successful leave. shareMode adds the share link to the
     * next send. isWallpaper sends the next picked image to the chat-background upload instead of
     * making it an attachment.
     */
    private boolean leftChat;
    private boolean shareMode;
    private boolean isWallpaper;
    private MenuItem allowMessagesItem;

    /**
     * Bubble colours, read from the theme in onActivityCreated and passed to every adapter created
     * after that.
     */
    private int leftBubbleColor;
    private int rightBubbleColor;

    private MenuItem enableBotItem;
    private TextView botText;
    private View botHideView;
    private View btnBotHide;

    /**
     * One fixed cache file is reused for every recording and deleted before each new one, so only
     * the latest recording exists.
     */
    private File audioFile = new File(TheApp.getInstance().getCacheDir(), "audio_msg.tmp");
    private UiEventReceiver uiReceiver = new UiEventReceiver();
    private MediaPlayer audioPlayer;
    /**
     * Id of the message whose audio is loaded in audioPlayer. The progress, completion and error
     * callbacks redraw that row.
     */
    private int playingMessageId;

    /**
     * Runs LoadMessagesTask off the main thread, one task at a time. It is shut down in onDestroy.
     */
    private final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

    /**
     * Action lists for open context-menu dialogs, keyed by the tag given to each dialog. onConfirm
     * looks up the chosen action here. The map is saved with the instance state, so a dialog
     * restored after recreation can still find its actions.
     */
    private HashMap<String, ArrayList<MessageAction>> menuItems = new HashMap<>();

    /**
     * The player is created once per fragment and only reset between clips. It is released in
     * onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioPlayer = new MediaPlayer();
        audioPlayer.setOnPreparedListener(audioPreparedListener);
        audioPlayer.setOnErrorListener(audioErrorListener);
        audioPlayer.setOnCompletionListener(audioCompletionListener);
    }

    /**
     * Packs every input into the arguments bundle, and onActivityCreated reads each one back under
     * the same key. messages and authors become the forward queue, attachments replace the input's
     * attachments, and text, photos and file prefill a draft only when there is no saved state.
     */
    public static MessagesFragment newInstance(
            int pId, int type, String name, String url,
            VKList<VKApiMessage> messages, ArrayList<AuthorHolder> authors,
            VKAttachments attachments, String text, ArrayList<Uri> photos, Uri file
    ) {

        MessagesFragment f = new MessagesFragment();
        Bundle args = new Bundle();

        args.putInt("arg.id", pId);
        args.putInt("arg.type", type);
        args.putString("arg.name", name);
        args.putString("arg.url", url);
        Logger.debug("MessagesFragment newInstance()");

        args.putParcelable("arg.FORWARD_MESSAGE_IDS", messages);
        args.putSerializable("arg.FORWARD_MESSAGE_IDS_AUTHORS", authors);
        args.putParcelable("arg.ATTACHMENTS", attachments);
        args.putString("arg.ARG_TEXT", text);
        args.putParcelable("arg.ARG_FILE", file);
        args.putParcelableArrayList("arg.ARG_PHOTOS", photos);

        f.setArguments(args);

        return f;
    }

    /**
     * Adds the peer id of m and, recursively, of every message forwarded inside it. The TreeSet
     * drops repeats, so a message from 5 that forwards messages from 7 and 5 yields {5, 7}.
     */
    private void collectPeerIds(VKApiMessage m, TreeSet<Integer> ids) {
        ids.add(m.peer_id);
        if (m.fwd_messages != null && m.fwd_messages.size() > 0) {
            for (VKApiMessage message : m.fwd_messages) {
                collectPeerIds(message, ids);
            }
        }
    }

    /**
     * Switches the list to the search adapter. On first use the adapter is created with the same
     * colours and background flag as the history adapter. The pinned panel and the input controls
     * stay hidden until exitSearchMode brings them back.
     */
    private void showSearchResults() {
        if (searchAdapter == null) {
            searchAdapter = new ThreadItemsAdapter(getActivity(), adapterListener, chatType, leftBubbleColor, rightBubbleColor);
            searchAdapter.setHasBackground(((DialogActivity) getActivity()).isBackgroundSet());
        }

        if (recyclerView.getAdapter() != searchAdapter) {
            recyclerView.setAdapter(searchAdapter);
        }

        pinnedPanel.setVisibility(View.GONE);
        recordView.setVisibility(View.GONE);
        buttonsView.setVisibility(View.GONE);
    }

    /**
     * Looks up the ids in the adapter on screen, orders the messages oldest first by date and
     * opens the forward screen. Nothing happens if none of the ids are loaded.
     */
    private void forwardMessages(List<Integer> ids) {
        Pair<VKList<VKApiMessage>, ArrayList<AuthorHolder>> messagesAndAuthors = collectMessagesAndAuthors(ids);
        if (messagesAndAuthors.first.size() > 0) {
            Collections.sort(messagesAndAuthors.first, new Comparator<VKApiMessage>() {
                @Override
                public int compare(VKApiMessage lhs, VKApiMessage rhs) {
                    return (int) (lhs.date - rhs.date);
                }
            });

            Intent i = IntentFactory.forward(messagesAndAuthors.first, messagesAndAuthors.second);

            startActivity(i);
        }
    }

    /**
     * For each id found in the adapter on screen, adds the message and then one author for each
     * distinct peer in it and its forwards. Authors are not merged across messages, so two
     * messages from the same peer add that author twice. Ids that are not loaded are skipped.
     */
    private Pair<VKList<VKApiMessage>, ArrayList<AuthorHolder>> collectMessagesAndAuthors(List<Integer> ids) {
        VKList<VKApiMessage> messages = new VKList<>();
        ArrayList<AuthorHolder> authors = new ArrayList<>();
        ThreadItemsAdapter adapter = (ThreadItemsAdapter) recyclerView.getAdapter();
        for (Integer id : ids) {
            VKApiMessage m = adapter.getMessage(id);
            if (m != null) {
                messages.add(m);

                TreeSet<Integer> pid = new TreeSet<Integer>();
                collectPeerIds(m, pid);
                for (Integer peerId : pid) {
                    authors.add(adapter.getAuthor(peerId));
                }
            }
        }

        return Pair.create(messages, authors);
    }

    /**
     * True only when bot chat is available and the saved bot user id equals this conversation's
     * peer.
     */
    private boolean isBotChat() {
        return StringUtils.isBotChatAvailable() && AppSettings.getBotUserId() == peerId;
    }

    private void hidePinnedPanel() {
        pinnedPanel.setVisibility(View.GONE);
    }

    /**
     * Runs on the shared thread pool and only stores the confirmed message on the device. No
     * request is sent.
     */
    private void resendMessage(VKApiMessage m) {
        new SendMessageTask(m).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Drops the pending entry and its placeholder. A value of 0 means no placeholder was added, so
     * the adapter is left alone.
     */
    private void removePendingSend(String requestStr) {
        Integer msgId = pendingSends.remove(requestStr);
        if (msgId != null && msgId != 0) {
            messagesAdapter.removeMessage(msgId);
        }
    }

    /**
     * Restarts a 6-second timer that recomputes the subtitles. A typing status therefore lasts 6 s
     * after the last typing event, and each new event pushes the timer back.
     */
    private void scheduleRefresh() {
        handler2.removeCallbacks(refreshRunnable);
        handler2.postDelayed(refreshRunnable, 6000);
    }

    /**
     * Runs after pending layout work, so the item count is current. A position of -1 or past the
     * end goes to the last item: with 30 items, both -1 and 45 scroll to 29.
     */
    private void scrollToPosition2(final int position, final boolean isSmooth) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                int count = layoutManager.getItemCount() - 1;
                int pos = position <= count && position != -1 ? position : count;
                if (isSmooth) {
                    recyclerView.smoothScrollToPosition(pos);
                } else {
                    layoutManager.scrollToPosition(pos);
                }
            }
        });
    }

    private void scrollToBottom(boolean isSmooth) {
        scrollToPosition2(-1, isSmooth);
    }

    /**
     * Shows one removable chip with the count of queued messages. Removing the chip clears
     * forwardMessages but leaves forwardAuthors as they are.
     */
    private void showForwardPrompt() {
        if (forwardMessages != null && forwardMessages.size() > 0) {
            addCustomAttachment(
                    getResources().getQuantityString(R.plurals.plural_forward_msg, forwardMessages.size(), forwardMessages.size()),
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            forwardMessages = null;
                        }
                    });
        }
    }

    /**
     * Flags the author as online in each adapter that exists and knows them, and recomputes that
     * adapter's subtitle.
     */
    public void markAuthorOnline(int userId) {
        markOnline(messagesAdapter, userId);
        markOnline(searchAdapter, userId);
    }

    private void markOnline(ThreadItemsAdapter adapter, int userId) {
        if (adapter != null) {
            AuthorHolder author = adapter.getAuthor(userId);
            if (author != null) {
                author.isOnline = true;
                updateSubtitle(adapter);
            }
        }
    }

    private void showLoading(boolean show) {
        setLoadingVisibility(show, false);
    }

    /**
     * Always hides the empty-result text. With hideList the list becomes invisible, not gone, so
     * it keeps its layout. Hiding the loader always shows the list again.
     */
    private void setLoadingVisibility(boolean show, boolean hideList) {
        emptyText.setVisibility(View.GONE);
        if (show) {
            if (hideList) {
                recyclerView.setVisibility(View.INVISIBLE);
            }
            loadingView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows at most one progress dialog, found by its tag. The dialog is not cancelable; onCancel2
     * cancels the export request for this dialog's code.
     */
    private void showProgressDialog() {
        if (getFragmentManager().findFragmentByTag("progress_dialog") == null) {
            MessageDialog dialog = MessageDialog.newInstance(DIALOG_ID_PROGRESS, 2,
                    null, TheApp.getInstance().getString(R.string.label_loading));
            dialog.setCancelable(false);
            dialog.setUploadedTextRes(R.string.label_saving);
            showDialog(dialog, "progress_dialog");
        }
    }

    /**
     * Started by scheduleRefresh. It puts the presence subtitle back after a typing status.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateSubtitle(messagesAdapter);
            updateSubtitle(searchAdapter);
        }
    };

    /**
     * Asks before exporting the conversation. Confirming reaches onConfirm with
     * DIALOG_ID_ANALYZER_SAVE, which starts the export.
     */
    private void showSaveWarning() {
        DialogFragment dlg = new MessageDialog.Builder(DIALOG_ID_ANALYZER_SAVE,
                getString(R.string.title_confirmation),
                getString(R.string.label_analyzer_save_dialog_warning))
                .setConfirmText(getString(R.string.label_yes))
                .setCancelText(getString(R.string.label_no))
                .build();
        dlg.setCancelable(true);
        showDialog(dlg, "msg_actions_dialog");
    }

    /**
     * Fades the scroll-to-bottom button in over 300 ms. The flag turns repeated calls into no-ops
     * until hideScrollButton runs.
     */
    public void showScrollButton() {
        if (!scrollButtonVisible) {
            scrollButtonVisible = true;
            scrollButton.setVisibility(View.VISIBLE);
            scrollButton.animate().alpha(1.0f).setDuration(300).start();
        }
    }

    /**
     * Sets or clears the important (starred) flag on the given messages in both adapters. It is
     * called with the ids returned by the star and unstar requests. Posting to the list runs the
     * change on the main thread.
     */
    public void markMessagesRead(final List<Integer> msgIds, final boolean isRead) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                messagesAdapter.setImportant(msgIds, isRead);
                if (searchAdapter != null) {
                    searchAdapter.setImportant(msgIds, isRead);
                }
            }
        });
    }

    /**
     * Passes a read-state change to both adapters on the main thread. isOut and upToId are passed
     * through unchanged.
     */
    public void updateReadState(final boolean isOut, final int upToId) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                messagesAdapter.setReadState(isOut, upToId);
                if (searchAdapter != null) {
                    searchAdapter.setReadState(isOut, upToId);
                }
            }
        });
    }

    /**
     * Applies the id returned by a mark-as-read request to both adapters.
     */
    public void markReadUpTo(final int upToId) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                messagesAdapter.markReadUpTo(upToId);
                if (searchAdapter != null) {
                    searchAdapter.markReadUpTo(upToId);
                }
            }
        });
    }

    /**
     * While the player is playing, stores the position in playPosition and redraws the playing row
     * every 100 ms. It posts itself again only while playing, so pausing or finishing ends the
     * loop. Any error from finding or redrawing the row is ignored.
     */
    private Runnable audioProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioPlayer != null && audioPlayer.isPlaying()) {
                playPosition = audioPlayer.getCurrentPosition();
                try {
                    messagesAdapter.notifyItemChanged(messagesAdapter.getPosition(playingMessageId));
                } catch (Exception ignored) {
                }

                handler2.removeCallbacks(audioProgressRunnable);
                handler2.postDelayed(audioProgressRunnable, 100);
            }
        }
    };

    /**
     * Playback starts only here, once the prepareAsync call from onAudioMessageClick has finished.
     * The duration is stored and the progress loop begins.
     */
    private MediaPlayer.OnPreparedListener audioPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            audioDuration = player.getDuration();
            player.start();
            handler2.removeCallbacks(audioProgressRunnable);
            handler2.postDelayed(audioProgressRunnable, 100);
        }
    };

    /**
     * Clears playingUrl, so the next tap on the same message prepares the clip again instead of
     * resuming it, and redraws the row.
     */
    private MediaPlayer.OnCompletionListener audioCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            playingUrl = null;
            audioPlaying = false;
            try {
                messagesAdapter.notifyItemChanged(messagesAdapter.getPosition(playingMessageId));
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Returning false makes MediaPlayer also call the completion listener, which repeats the same
     * reset.
     */
    private MediaPlayer.OnErrorListener audioErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            playingUrl = null;
            audioPlaying = false;
            try {
                messagesAdapter.notifyItemChanged(messagesAdapter.getPosition(playingMessageId));
            } catch (Exception ignored) {
            }
            return false;
        }
    };

    /**
     * Runs the search with the loader shown, after the 500 ms delay set in updateSearch.
     */
    protected Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            searchMessages(searchQuery, true);
        }
    };

    /**
     * Starts multi-select on the list. It does nothing in ticket chats or while a mode is already
     * open. Long-clicks are turned off while the mode is open and back on when it ends.
     */
    public void startSelectionMode() {
        if (actionMode == null && chatType != CHAT_TYPE_TICKET) {
            actionMode = recyclerView.startActionMode(new ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Channels get no reply action, matching the context menu built in
                    // onMessageClick.
                    if(chatType != CHAT_TYPE_CHANNEL) {
                        menu.add(0, R.id.context_menu_reply, 0, R.string.label_menu_reply)
                                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                .setIcon(R.drawable.ic_bar_reply);
                    }
                    menu.add(0, R.id.context_menu_forward, 1, R.string.label_menu_forward)
                            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            .setIcon(R.drawable.ic_bar_forward);
                    menu.add(0, R.id.context_menu_star, 1, R.string.label_menu_star)
                            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            .setIcon(R.drawable.ic_bar_star);
                    menu.add(0, R.id.context_menu_delete, 3, R.string.label_menu_delete)
                            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            .setIcon(R.drawable.ic_bar_delete);

                    recyclerView.setLongClickable(false);

                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // The menu is built once in onCreateActionMode, and returning false reports
                    // that nothing changed.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    ThreadItemsAdapter adapter;
                    List<Integer> selected;
                    VKApiMessage msg;
                    if (mode == null) {
                        return false;
                    }
                    // Works on whichever adapter is on screen, so a selection made in search
                    // results acts on those results.
                    adapter = (ThreadItemsAdapter) recyclerView.getAdapter();

                    switch (item.getItemId()) {
                        case R.id.context_menu_copy:
                            selected = adapter.getSelectedIds();
                            if (selected.size() > 0) {
                                msg = adapter.getMessage(selected.get(0));
                                if (msg != null) {
                                    ClipboardUtils2.copyToClipboard(getActivity(), msg.text_unwrap);
                                }
                            }
                            mode.finish();
                            return true;

                        // Deletes every selected message. The removed ids come back in showResult
                        // and are taken out of both adapters.
                        case R.id.context_menu_delete:
                            setLoading(true);
                            selected = adapter.getSelectedIds();
                            deleteRequest = ApiRequests.deleteMessages(selected, commandReceiver);
                            mode.finish();
                            return true;

                        case R.id.context_menu_star:
                            setLoading(true);
                            selected = adapter.getSelectedIds();

                            // star all if any selected message is not starred yet, otherwise unstar all
                            boolean hasUnstarred = false;
                            for(int id : selected) {
                                msg = adapter.getMessage(id);
                                if(msg != null && !msg.important) {
                                    hasUnstarred = true;
                                    break;
                                }
                            }
                            if (hasUnstarred) {
                                starRequest = ApiRequests.markImportant(selected, true, commandReceiver);
                            } else {
                                unstarRequest = ApiRequests.markImportant(selected, false, commandReceiver);
                            }

                            mode.finish();
                            break;

                        // Reply queues the selection as forwarded messages for the next send and
                        // sends nothing now.
                        case R.id.context_menu_reply:
                            Pair<VKList<VKApiMessage>, ArrayList<AuthorHolder>> messagesAndAuthors = collectMessagesAndAuthors(adapter.getSelectedIds());
                            forwardMessages = messagesAndAuthors.first;
                            forwardAuthors = messagesAndAuthors.second;
                            showForwardPrompt();
                            mode.finish();
                            break;

                        case R.id.context_menu_forward:
                            forwardMessages(adapter.getSelectedIds());
                            mode.finish();
                            return true;
                    }
                    return false;
                }

                // Clears the selection in both adapters, because it may have been made in either
                // one.
                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                    messagesAdapter.clearSelection();
                    if (searchAdapter != null) {
                        searchAdapter.clearSelection();
                    }
                    recyclerView.setLongClickable(true);
                }
            });
        }
    }

    /**
     * Shows the typing status in the subtitle of each adapter that knows the author, and ignores
     * unknown authors. scheduleRefresh puts the normal subtitle back 6 s later.
     */
    public void showTypingIndicator(int userId) {
        showTypingStatus(messagesAdapter, userId);
        showTypingStatus(searchAdapter, userId);
    }

    private void showTypingStatus(ThreadItemsAdapter adapter, int userId) {
        if (adapter != null) {
            String status = null;
            AuthorHolder author = adapter.getAuthor(userId);
            if (author != null) {
                status = TheApp.getInstance().getString(R.string.label_user_typing, author.name);
            }
            if (status != null) {
                adapter.setSubtitle(status, 0);

                scheduleRefresh();
            }
        }
    }

    public void refreshAdapters() {
        refreshAdapter(messagesAdapter);
        refreshAdapter(searchAdapter);
    }

    /**
     * Reads again whether the activity has a background image, then redraws every row.
     */
    private void refreshAdapter(ThreadItemsAdapter adapter) {
        if (adapter != null) {
            adapter.setHasBackground(((DialogActivity) getActivity()).isBackgroundSet());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Group chats show a participant count from the conversation, and nothing until a conversation
     * is loaded. Other chats show the peer's presence: online, or the time since lastSeen (seconds
     * since the epoch) in whole days, hours or minutes, rounded down. For example, last seen 26
     * hours ago gives 93,600,000 ms, which is over one day, so count is 1 and the one-day plural
     * is used. With no lastSeen the "recently" string is used, and sex 1 selects the feminine
     * strings.
     */
    private void updateSubtitle(ThreadItemsAdapter adapter) {
        if (adapter != null) {
            if (chatType == CHAT_TYPE_CHAT) {
                if (conversation != null) {
                    adapter.setSubtitle(TheApp.getInstance().getResources().getQuantityString(R.plurals.chat_participant,
                            conversation.getMembersCount(), conversation.getMembersCount()), 0);
                }
            } else {
                AuthorHolder author = adapter.getAuthor(peerId);
                if (author != null) {
                    String subtitle = null;
                    int icon = 0;

                    if (!author.isOnline) {
                        // Only used when lastSeen is positive. For 0 the difference is the whole
                        // time since the epoch, and the recently string is chosen instead.
                        long lastOnline = TheApp.currentTimeMillis() - (1000L * author.lastSeen);

                        if (author.lastSeen > 0) {
                            icon = UserFormatter.getOnlineIcon(author);
                            if (lastOnline > 86400000L) {
                                int count = (int) (lastOnline / 86400000L);
                                subtitle = TheApp.getInstance().getResources().getQuantityString(R.plurals.abbrev_num_days_ago, count, count);
                            } else if (lastOnline > 3600000L) {
                                int count = (int) (lastOnline / 3600000L);
                                subtitle = TheApp.getInstance().getResources().getQuantityString(R.plurals.abbrev_num_hours_ago, count, count);
                            } else {
                                int count = (int) (lastOnline / 60000L);
                                subtitle = TheApp.getInstance().getResources().getQuantityString(R.plurals.abbrev_num_minutes_ago, count, count);
                            }
                        }
                        if (subtitle == null) {
                            subtitle = TheApp.getInstance().getString(
                                    ( author.sex == 1 ? R.string.label_profile_last_online_f_recently : R.string.label_profile_last_online_m_recently));
                        } else {
                            subtitle = TheApp.getInstance().getString(
                                    ( author.sex == 1 ? R.string.label_profile_last_online_f : R.string.label_profile_last_online_m), subtitle);
                        }
                    } else {
                        subtitle = TheApp.getInstance().getString(R.string.label_profile_online);
                        icon = UserFormatter.getOnlineIcon(author);
                    }

                    adapter.setSubtitle(subtitle, icon);
                }
            }
        }
    }

    /**
     * An empty query leaves search mode. Otherwise the results list shows at once and the network
     * search waits: each call restarts a 500 ms timer, so typing "abc" quickly sends a single
     * search for "abc".
     */
    protected void updateSearch() {
        if (TextUtils.isEmpty(searchQuery)) {
            exitSearchMode();
        } else {
            showSearchResults();

            handler2.removeCallbacks(searchRunnable);
            handler2.postDelayed(searchRunnable, 500);
        }
    }

    /**
     * Requests the conversation containing messageId only when that message is not already in the
     * history. The result is passed to onNewMessage.
     */
    public void requestDialogInfo(int messageId) {
        VKApiMessage message = messagesAdapter.getMessage(messageId);
        if (message == null) {
            dialogInfoRequest = ApiRequests.getDialogByMessage(messageId, commandReceiver);
        }
    }

    /**
     * Adds a message reported from outside this screen, then may mark it read and update the
     * shortcut for the bot peer.
     */
    public void onNewMessage(final VKApiMessage message) {
        // own messages are skipped while a send request is still pending
        if (message.out && pendingSends.size() > 0) {
            return;
        }

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                messagesAdapter.addMessage(message, true);

                if (!message.out) {
                    // An incoming message scrolls the list only when fewer than 5 items separate
                    // the count from layoutManager.findLastCompletelyVisibleItemPosition(). Otherwise it raises the unread counter on
                    // the scroll button.
                    int loaded = layoutManager.getItemCount() - layoutManager.findLastCompletelyVisibleItemPosition();
                    // With 100 items and the last fully visible at 97, the gap is 3, so the list
                    // scrolls. With the last visible at 90, the gap is 10, so the counter goes up
                    // instead.
                    if (loaded < 5) {
                        scrollToBottom(true);
                    } else {
                        newMessageCount++;
                        msgCounter.setVisibility(View.VISIBLE);
                        msgCounter.setText(String.valueOf(newMessageCount));
                        showScrollButton();
                    }
                }
            }
        });

        // chat peer ids are offset by 2000000000
        if (!message.out && AppSettings.isAutoReadEnabled()) {
            // With auto-read on, each incoming message gets a mark-read request straight away. Its
            // result reaches both adapters through markReadUpTo.
            markReadRequest = ApiRequests.markAsRead(
                    message.id, UserFormatter.toPeerId(peerId, chatType == CHAT_TYPE_CHAT), commandReceiver);
        }

        // For the bot peer, each incoming message's text and peer id go to ShortcutUpdater.
        if (!message.out && isBotChat()) {
            ShortcutUpdater.update(message.text, message.peer_id);
        }
    }

    /**
     * Returns false when search mode is not active. Otherwise it cancels any pending search, puts
     * the history adapter and input controls back, drops the search adapter and query, and shows
     * the pinned panel only if the conversation has a pinned message.
     */
    public boolean exitSearchMode() {
        if (searchAdapter == null || recyclerView.getAdapter() != searchAdapter) {
            return false;
        }

        handler2.removeCallbacks(searchRunnable);

        showLoading(false);
        recyclerView.setAdapter(messagesAdapter);

        searchAdapter = null;
        searchQuery = null;

        if (conversation != null && conversation.getPinnedMessage() != null) {
            pinnedPanel.setVisibility(View.VISIBLE);
        }

        recordView.setVisibility(View.VISIBLE);
        buttonsView.setVisibility(View.VISIBLE);

        return true;
    }

    /**
     * Removes the message from both adapters on the main thread. It serves server-side removals
     * and the ids returned by this screen's delete requests.
     */
    public void onMessageRemoved(final int messageId) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                messagesAdapter.removeMessage(messageId);
                if (searchAdapter != null) {
                    searchAdapter.removeMessage(messageId);
                }
            }
        });
    }

    /**
     * Cases that break reach the final super call; cases that return true skip it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Changing the background is for premium users only. With no saved background the
            // simple photo chooser opens, otherwise showMyPhotosChooser. Setting isWallpaper makes
            // uploadUri send the picked image to the background upload.
            case R.id.id_bg: {
                if (!AppSettings.isPremium()) {
                    startActivity(IntentFactory.unlockFeature());
                    break;
                }

                String uri = AppSettings.getChatBackground(String.valueOf(peerId));
                isWallpaper = true;

                if (TextUtils.isEmpty(uri)) {
                    showSimplePhotoChooser();
                } else {
                    showMyPhotosChooser();
                }
                break;
            }

            case R.id.id_transparent:
                item.setChecked(!item.isChecked());
                AppSettings.setTransparentBubbles(item.isChecked(), false);
                messagesAdapter.notifyDataSetChanged();
                break;

            case R.id.id_attach:
                // Once the attachment count reaches the default limit, the attach menu is refused
                // with a toast.
                if (attachments.size() == getDefaultAttachmentLimit()) {
                    Toast.makeText(getActivity(), TheApp.getInstance().getString(R.string.error_max_attachments), Toast.LENGTH_SHORT).show();
                    return true;
                }
                isWallpaper = false;
                showAttachMenuById(R.id.id_attach);
                return true;

            case R.id.id_profile:
                startActivity(IntentFactory.profile(peerId, title, url));
                break;

            // Reloads the first page with preferLocal set; this is the only call that passes true.
            case R.id.id_read_all:
                setLoading(true);
                loadMessages(false, true);
                break;

            case R.id.id_delete_all_messages: {
                DialogFragment dlg = new MessageDialog.Builder(DIALOG_ID_DELETE_ALL,
                        getString(R.string.title_confirmation),
                        getString(R.string.label_delete_chat_warning))
                        .setConfirmText(getString(R.string.label_yes))
                        .setCancelText(getString(R.string.label_no))
                        .build();
                dlg.setCancelable(true);
                showDialog(dlg, "msg_actions_dialog");
                return true;
            }

            // Removes the current user from the chat. On success showResult sets leftChat and
            // rebuilds the menu, which hides this item.
            case R.id.id_leave_chat: {
                showLoading();
                String userId = ApiRequests.getSession().getUserId();
                leaveRequest = ApiRequests.removeChatUser(peerId, Integer.parseInt(userId), commandReceiver);
                return true;
            }

            case R.id.id_chat_attachments:
                startActivity(IntentFactory.chatAttachments(peerId));
                return true;

            // Toggles the starred flag on the conversation and in the saved set of starred dialog
            // ids. The menu is rebuilt after 200 ms so the item's title switches between pin and
            // unpin.
            case R.id.id_pin_dialog:
                if (conversation != null) {
                    conversation.setStarred(!conversation.getStarred());

                    Set<String> all = AppSettings.getStarredDialogIds();
                    if (all == null) {
                        all = new TreeSet<String>();
                    }
                    String dialogId = String.valueOf(conversation.getDialogId());
                    if (conversation.getStarred()) {
                        all.add(dialogId);
                    } else {
                        all.remove(dialogId);
                    }
                    AppSettings.setStarredDialogIds(all, false);

                    loadingView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            androidx.core.app.ActivityCompat.invalidateOptionsMenu(getActivity());
                        }
                    }, 200);
                }
                break;

            case R.id.id_chat: {
                if (conversation == null) {
                    break;
                }

                Intent i = IntentFactory.chatSettings(conversation);
                startActivityForResult(i, 0);
                break;
            }

            case R.id.id_analyzer: {
                AuthorHolder author = messagesAdapter.getAuthor(peerId);
                if (author != null) {
                    Intent intent = IntentFactory.dialogAnalyzer(peerId, author);
                    startActivity(intent);
                }
                break;
            }

            // Acts as a toggle: this peer becomes the bot peer, or the bot peer is cleared to 0.
            // The banner and the item title follow the change.
            case R.id.id_enable_bot: {
                int botUserId = AppSettings.getBotUserId();
                if (botUserId == peerId) {
                    AppSettings.setBotUserId(0, false);
                    enableBotItem.setTitle(R.string.label_bot_turn_on);
                    botHideView.setVisibility(View.GONE);
                } else {
                    AppSettings.setBotUserId(peerId, false);
                    enableBotItem.setTitle(R.string.label_bot_turn_off);
                    botHideView.setVisibility(View.VISIBLE);
                }
                break;
            }

            case R.id.id_report:
                showDialog(AttachmentHelper.createReportDialog(peerId, 1006), "report_dialog");
                break;

            // A blocked peer gets an allow request, any other peer a deny request. When either
            // completes, showResult flips messagesBlocked and the item title.
            case R.id.id_allow_messages:
                showLoading(true);
                if (messagesBlocked) {
                    allowMessagesRequest = ApiRequests.allowMessages(peerId, commandReceiver);
                } else {
                    unblockRequest = ApiRequests.denyMessages(peerId, commandReceiver);
                }
                return true;
            case R.id.id_save_to_file:
                showSaveWarning();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends with the invisible-mode check on. txt is null for the send button and holds a value
     * when onSubmitText passes one.
     */
    protected void sendMessageText(String txt) {
        sendMessage(txt, true);
    }

    /**
     * Sends the input text, attachments and queued forwards, or txt on its own when it is not
     * null. In invisible mode with the warning enabled it stops and shows the warning; onConfirm's
     * branch for code 10066329 calls back here with the check off. It returns early when there is
     * nothing to send.
     */
    protected void sendMessage(String txt, boolean checkQuarantined) {
        if (checkQuarantined && AppSettings.isInvisibleMode() && AppSettings.isInvisibleWarning()) {
            showInvisibleWarning(txt);
            return;
        }

        String msgText = textInput.getText().toString();
        VKList<VKApiMessage> fwdMsgs = forwardMessages;
        // Share mode adds the share link as an attachment once, then turns itself off.
        if (shareMode) {
            attachLink(IntentFactory.shareLink());
            shareMode = false;
        }

        if (TextUtils.isEmpty(msgText) && attachments.size() <= 0 && txt == null && (fwdMsgs == null || fwdMsgs.size() <= 0)) {
            return;
        }

        int msgId = 0;
        // Plain text with no attachments gets a placeholder at the bottom of the list at once, and
        // the input is cleared; the text is kept in draftText in case the send fails. Any other
        // send shows a progress dialog that cannot be cancelled and leaves msgId at 0.
        if (attachments.size() <= 0 && txt == null) {
            draftText = msgText;
            textInput.setText("");

            VKApiMessage fakeMsg = new VKApiMessage();
            fakeMsg.text = msgText;
            fakeMsg.text_unwrap = VKUtil.unwrapMentions(msgText);
            fakeMsg.out = true;
            fakeMsg.peer_id = peerId;
            fakeMsg.from_id = Integer.parseInt(ApiRequests.getSession().getUserId());
            fakeMsg.date = TheApp.currentTimeMillis() / 1000L;
            fakeMsg.fwd_messages = fwdMsgs;
            scrollToBottom(true);
            messagesAdapter.addAuthors(forwardAuthors);
            // The id the adapter gives the placeholder is stored on it and, through msgId, in
            // pendingSends, so the confirmed message can replace it.
            msgId = fakeMsg.id = messagesAdapter.addMessage(fakeMsg, false);
        } else {
            MessageDialog msgDlg = MessageDialog.newInstance(1001, attachments.size() > 0 ? 2 : 1,
                    null, TheApp.getInstance().getString(R.string.label_sending));
            msgDlg.setCancelable(false);
            showDialog(msgDlg, "progress_dialog");
        }

        String reqId;

        // Ticket chats send only the input text to the bot endpoint. A txt send passes no text,
        // attachments or forwards.
        if (chatType == CHAT_TYPE_TICKET) {
            reqId = ApiRequests.sendBotMessage(msgText, commandReceiver);
            emptyBot.setVisibility(View.GONE);
        } else if (txt != null) {
            reqId = ApiRequests.sendMessage(peerId, chatType == CHAT_TYPE_CHAT, null, null, null, txt, commandReceiver);
        } else {
            // Forwarded messages are sent by id: three queued messages become an int array of
            // their three ids, in queue order.
            int[] fwdMsgIds = null;
            if (fwdMsgs != null && fwdMsgs.size() > 0) {
                int count = fwdMsgs.size();
                fwdMsgIds = new int[count];

                for (int i = 0; i < count; i++) {
                    fwdMsgIds[i] = fwdMsgs.get(i).getId();
                }
            }

            reqId = ApiRequests.sendMessage(peerId, chatType == CHAT_TYPE_CHAT, msgText, getAttachmentIds(), fwdMsgIds, null, commandReceiver);
        }
        // Recorded in every branch, so showResult can recognise the reply as a send result.
        pendingSends.put(reqId, msgId);
    }

    /**
     * Inflates the list layout and wires the pinned panel, voice recorder, pull-to-refresh, send
     * button and scroll-to-bottom button. The adapter and layout manager are attached later, in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_recycler, container, false);
        rootView = view;
        initKeyboard();

        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        pinnedPanel = view.findViewById(R.id.pinned_panel);

        pinnedPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps to the pinned message if it is loaded. Otherwise it requests a page of 200
                // starting at the loaded count, and showResult's pinnedRequest branch looks for
                // the message again.
                if (conversation != null && conversation.getPinnedMessage() != null) {
                    int msgPosition = messagesAdapter.getPosition(conversation.getPinnedMessage().id);
                    if (msgPosition != -1) {
                        scrollToPosition2(msgPosition, false);
                    } else {
                        int count = messagesAdapter.getLoadedCount();
                        if(count > 0) {
                            setLoading(true);
                            pinnedRequest = ApiRequests.getHistory(peerId, chatType, count, 200, false, commandReceiver);
                        }
                    }
                }
            }
        });

        pinnedAuthor = (TextView) view.findViewById(R.id.pinned_author_name);
        pinnedDate = (TextView) view.findViewById(R.id.pinned_date);
        pinnedText = (TextView) view.findViewById(R.id.pinned_text);
        pinnedClose = view.findViewById(R.id.pinned_close);

        pinnedClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If there is a pinned message, sends an unpin request and hides the panel when
                // that succeeds. If there is none, it just hides the panel.
                if (conversation != null && conversation.getPinnedMessage() != null) {
                    // unpin request

                    setLoading(true);
                    unpinRequest = ApiRequests.unpinMessage(peerId, conversation.getPinnedMessage().id, commandReceiver);
                } else {
                    pinnedPanel.setVisibility(View.GONE);
                }
            }
        });

        loadingView = view.findViewById(R.id.loading);
        emptyText = view.findViewById(R.id.empty_text);
        emptyBot = view.findViewById(R.id.empty_bot);
        botHideView = view.findViewById(R.id.bot_chat_hide_view);
        btnBotHide = view.findViewById(R.id.btn_bot_chat_hide);
        botText = (TextView) view.findViewById(R.id.bot_text);

        recordView = (RecordView) view.findViewById(R.id.record_view);
        recordView.setRecordButtonColor(TheApp.getInstance().getResources().getColor(R.color.gray_bf));
        recordView.setSmallMicColor(TheApp.getInstance().getResources().getColor(R.color.record));
        recordView.setSlideToCancelText(TheApp.getInstance().getString(R.string.label_audio_message_cancel_record));
        recordView.setOnRecordListener(new RecordListener() {

            @Override
            public void onRecordStart() {
                // Without the microphone permission the recording is dropped and the permission is
                // requested with code 200. The user has to start recording again after granting
                // it.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{
                            Manifest.permission.RECORD_AUDIO},
                            200);
                    return;
                }
                recordView.setBackgroundColor(TheApp.getInstance().getResources().getColor(ThemeUtils.resolveAttrResourceId(getActivity(), R.attr.themeBackground)));
                Vibrator vb = (Vibrator) TheApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                if(vb != null && vb.hasVibrator()) {
                    vb.vibrate(50);
                }

                // Removes the previous recording so the recorder writes a new file.
                if(audioFile.exists())
                    audioFile.delete();

                OpusService.record(TheApp.getInstance(), audioFile.getAbsolutePath());

            }

            @Override
            public void onRecordFinish(long duration) {
                // Stops recording and attaches the file as a path marker. The message itself is
                // sent by UiEventReceiver when the recorder reports completion.
                recordView.setBackgroundColor(TheApp.getInstance().getResources().getColor(R.color.transparent));
                OpusService.stopRecording(TheApp.getInstance());
                String message = "@upload_audio#" + audioFile.getAbsolutePath();

                addAttachmentView(message, TheApp.getInstance().getString(R.string.label_audio_msg_format), null, null);
                audioSent = true;
            }

            @Override
            public void onRecordTooShort() {
                recordView.setBackgroundColor(TheApp.getInstance().getResources().getColor(R.color.transparent));
                // A recording that is too short is stopped after 500 ms, and any error from
                // stopping is ignored.
                handler2.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            OpusService.stopRecording(TheApp.getInstance());
                        } catch (Exception ignored){

                        }
                    }
                }, 500);
            }

            @Override
            public void onCancel() {
                recordView.setBackgroundColor(TheApp.getInstance().getResources().getColor(R.color.transparent));
                try {
                    OpusService.stopRecording(TheApp.getInstance());
                } catch (Exception ignored){
                }
            }
        });

        // Pull-to-refresh works from the bottom of the list and reloads the first page without the
        // full-screen loader.
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setFromBottom(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadMessages(false);
            }
        });

        postButton = view.findViewById(R.id.btn_post);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendRequested();
            }
        });

        textInput.setHint(TheApp.getInstance().getString(R.string.label_new_message_hint));
        postButton.setVisibility(View.INVISIBLE);

        scrollButton = view.findViewById(R.id.btn_msg_scroll);
        scrollImage = (ImageView) view.findViewById(R.id.msg_image);
        // Pressed and default icons for the scroll button; the empty state set matches every state
        // not listed before it.
        StateListDrawable image = new StateListDrawable();
        image.addState(new int[] {android.R.attr.state_pressed}, IconLoader.getDrawable(TheApp.getInstance(),
                R.drawable.btn_msg_scroll_press_svg));
        image.addState(new int[] {}, IconLoader.getDrawable(TheApp.getInstance(), R.drawable.btn_msg_scroll_svg));
        scrollImage.setImageDrawable(image);

        msgCounter = (TextView) view.findViewById(R.id.msg_counter);
        // Tints the unread counter's background with the primary colour.
        msgCounter.getBackground().setColorFilter(getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);

        scrollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToBottom(false);
                hideScrollButton();
            }
        });
        scrollButton.setVisibility(View.GONE);

        return view;
    }

    /**
     * Stops the cache loader and the progress loop, releases the player and clears playingUrl.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        singleExecutor.shutdown();
        handler2.removeCallbacks(audioProgressRunnable);
        if(audioPlayer != null) {
            audioPlayer.reset();
            audioPlayer.release();
        }
        playingUrl = null;
    }

    /**
     * Each key written here is read back in onActivityCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("is_wallpaper", isWallpaper);
        outState.putParcelable("arg.FORWARD_MESSAGE_IDS", forwardMessages);
        outState.putSerializable("arg.FORWARD_MESSAGE_IDS_AUTHORS", forwardAuthors);
        outState.putSerializable("arg.ARG_MESSAGES_BLOCKED", messagesBlocked);
        outState.putSerializable("menu_items", menuItems);
    }

    /**
     * Loads the uploaded file as the chat background when a path is given.
     */
    @Override
    protected void onPostUpload(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                DialogActivity da = (DialogActivity) activity;
                da.loadBackground(filePath);
            }
        }
    }

    /**
     * Only code 201 is handled here: granting it opens the export confirmation, and refusing it
     * shows a toast. Other codes, including 200 from the recorder, go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 201) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showSaveWarning();
            return;
        }
        Toast.makeText(getActivity(), R.string.error_permissions, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the send button when there is text or visible attachments, and the microphone
     * otherwise. Channels and tickets keep their fixed controls. The change is posted, so it runs
     * after the current callback returns.
     */
    @Override
    protected void onAttachmentsChanged() {
        if (chatType == CHAT_TYPE_CHANNEL || chatType == CHAT_TYPE_TICKET) {
            return;
        }

        recordView.post(new Runnable() {
            @Override
            public void run() {
                if (textInput != null && textInput.length() > 0 || attachmentsView != null && attachmentsView.getVisibility() == View.VISIBLE) {
                    recordView.setVisibility(View.GONE);
                    postButton.setVisibility(View.VISIBLE);
                } else {
                    recordView.setVisibility(View.VISIBLE);
                    postButton.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    protected void onSendRequested() {
        sendMessageText(null);
    }

    @Override
    protected void onSubmitText(String text) {
        sendMessageText(text);
    }

    /**
     * Routes a failed request by its id. Failed action and leave requests only close the dialog. A
     * send failing with API code 7 or 902 removes its placeholder and shows the restriction
     * message. A connection failure puts the draft back and removes the placeholder. Anything else
     * drops any pending entry and goes to super. In every case the refresh spinner, loader and
     * progress dialog are cleared.
     */
    @Override
    public void onRequestFailed(String requestStr, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        if (StringUtils.areEqual(actionRequest, requestStr) || StringUtils.areEqual(leaveRequest, requestStr)) {
            hideProgressDialog();
        } else if (pendingSends.containsKey(requestStr) && (ex.getApiErrorCode() == 7 || ex.getApiErrorCode() == 902)) {
            removePendingSend(requestStr);
            if (isFragmentActive()) {
                startActivity(IntentFactory.errorMessage(null, getString(R.string.error_user_restrict_messages)));
            }
        } else if (pendingSends.containsKey(requestStr) && (ex.getErrorType() == 1
                || (ex.getErrorType() == 16 && ex.getApiErrorCode() == -105))){
            String text = draftText;
            if(text != null) {
                textInput.setText(text);
                textInput.setSelection(draftText.length());
            }

            int msgId = pendingSends.remove(requestStr);
            messagesAdapter.removeMessage(msgId);
            startActivity(IntentFactory.errorMessage(null, getString(R.string.error_title_connection_error)));
        } else {
            removePendingSend(requestStr);
            super.onRequestFailed(requestStr, ex, request);
        }

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                showLoading(false);
            }
        });
        hideProgressDialog();
    }

    /**
     * Routes a result by matching requestStr against the stored ids. Named requests are checked
     * first; then anything not in pendingSends is tried as a history, search, allow, leave or deny
     * result; last come pending sends. super.showResult runs at the end unless a branch has
     * returned.
     */
    @Override
    public void showResult(String requestStr, Object result) {
        if (StringUtils.areEqual(actionRequest, requestStr)) {
            hideProgressDialog();
        } else if (TextUtils.equals(markReadRequest, requestStr)) {
            setLoading(false);
            if (result != null) {
                markReadUpTo((Integer) result);
            }
        } else if (TextUtils.equals(loadRequest, requestStr)) {
            onDocumentsLoaded(result);
        } else if (TextUtils.equals(requestStr, deleteRequest)) {
            // The delete result is the list of removed ids.
            for (Integer msgId : (List<Integer>) result) {
                onMessageRemoved(msgId);
            }
            setLoading(false);
        } else if (TextUtils.equals(requestStr, starRequest)) {
            markMessagesRead((List<Integer>) result, true);
            setLoading(false);
        } else if (TextUtils.equals(requestStr, unstarRequest)) {
            markMessagesRead((List<Integer>) result, false);
            setLoading(false);
        } else if (TextUtils.equals(requestStr, pinRequest)) {
            // Pinning reloads the first page, so the new pinned message comes with the
            // conversation.
            setLoading(false);
            reloadMessages(true);
        } else if (TextUtils.equals(requestStr, unpinRequest)) {
            setLoading(false);
            if (conversation != null) {
                conversation.clearPinnedMessage();
            }
            pinnedPanel.post(new Runnable() {
                @Override
                public void run() {
                    hidePinnedPanel();
                }
            });
        } else if (TextUtils.equals(requestStr, exportRequest)) {
            // This id belongs to the delete-all request, and its completion closes the screen.
            finishActivity();
        } else if (TextUtils.equals(requestStr, shareRequest)) {
            hideProgressDialog();
            if (result instanceof Uri) {
                // The confirmation shows the path of the export file in the app's external files
                // directory, named by peer: dialog42.txt for peer 42.
                String data = new File(TheApp.getInstance().getExternalFilesDir(null), "dialog" + peerId + ".txt").getPath();
                exportUri = (Uri) result;
                DialogFragment dlg = new MessageDialog.Builder(DIALOG_ID_EXPORT,
                        getString(R.string.title_confirmation),
                        data)
                        .setConfirmText(getString(R.string.label_send))
                        .setCancelText(getString(R.string.label_cancel))
                        .build();
                dlg.setCancelable(true);
                showDialog(dlg, "msg_actions_dialog");
            }
        } else if (TextUtils.equals(requestStr, dialogInfoRequest)) {
            // The first dialog in the reply is passed to onNewMessage as a new message.
            VKApiDialogsWithProfiles dialog = (VKApiDialogsWithProfiles) result;
            if (dialog != null) {
                if (dialog.dialogs != null && dialog.dialogs.size() > 0) {
                    onNewMessage(dialog.dialogs.get(0));
                }
            }
        } else if (!pendingSends.containsKey(requestStr)) {
            // The first page, an older page and the pinned-message page all carry messages with
            // profiles, groups and the conversation.
            if (StringUtils.areEqual(requestStr, refreshRequest) || StringUtils.areEqual(requestStr, olderRequest) || StringUtils.areEqual(requestStr, pinnedRequest)) {
                setLoading(false);

                if (result != null) {
                    final boolean isRefresh = TextUtils.equals(requestStr, refreshRequest);
                    final VKApiMessagesWithProfiles data = (VKApiMessagesWithProfiles) result;

                    // Authors keyed by id: users by their id, communities by the negated id, so
                    // community 42 is stored under -42.
                    final SparseArray<AuthorHolder> authors = new SparseArray<>();

                    if (data.profiles != null) {
                        int count = data.profiles.getCount();
                        for (int i = 0; i < count; i++) {
                            VKApiUserFull profile = data.profiles.get(i);
                            authors.put(profile.id, new AuthorHolder(profile));
                        }
                    }

                    if (data.groups != null) {
                        int count = data.groups.getCount();
                        for (int i = 0; i < count; i++) {
                            VKApiCommunityFull group = data.groups.get(i);
                            authors.put(-group.id, new AuthorHolder(group));
                        }
                    }

                    conversation = data.conversation;
                    if (conversation != null) {
                        // The starred flag comes from the saved settings, keyed by the peer id as
                        // a string.
                        final Set<String> starred = AppSettings.getStarredDialogIds();
                        if (starred != null) {
                            String dialogPeerId = String.valueOf(conversation.getPeer().getPeer_id());
                            conversation.setStarred(starred.contains(dialogPeerId));
                        }

                        FragmentActivity activity = getActivity();
                        // Group chats take the screen title from the conversation.
                        if (activity instanceof BaseActivity && conversation.isChat()) {
                            DialogActivity da = (DialogActivity) activity;
                            da.setTitleText(conversation.getTitle());
                        }
                        if (activity != null) {
                            androidx.core.app.ActivityCompat.invalidateOptionsMenu(activity);
                        }

                        // Fills in or hides the pinned panel on the main thread, using this page's
                        // authors. An unknown author leaves the name blank.
                        loadingView.post(new Runnable() {
                            @Override
                            public void run() {
                                pinnedPanel.setVisibility(View.GONE);
                                VKApiMessage msg = conversation.getPinnedMessage();
                                if (msg != null) {
                                    AuthorHolder author = authors.get(msg.getPeerId());
                                    if (author != null) {
                                        pinnedAuthor.setText(author.getDisplayName());
                                    } else {
                                        pinnedAuthor.setText("");
                                    }

                                    // Message dates are in seconds and are turned into
                                    // milliseconds for formatting.
                                    long dateMillis = msg.date * 1000L;
                                    String dateStr = ClipboardUtils2.formatDate(
                                            dateMillis, TheApp.getDateStyle(dateMillis), 1000L)
                                            .toString();
                                    pinnedDate.setText(dateStr);
                                    pinnedText.setText(UserFormatter.getMessagePreview(msg));
                                    pinnedPanel.setVisibility(View.VISIBLE);
                                } else {
                                    pinnedPanel.setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                    final boolean ignoreAutoscroll = TextUtils.equals(requestStr, olderRequest);
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Negative peer ids match community authors, stored under -id above.
                            // Their messagesBlocked flag sets the allow/deny item's title.
                            if (peerId < 0) {
                                AuthorHolder author = authors.get(peerId);
                                if (author != null && allowMessagesItem != null) {
                                    messagesBlocked = author.messagesBlocked;
                                    allowMessagesItem.setTitle(
                                            author.messagesBlocked
                                                    ? R.string.menu_label_allow_messaged
                                                    : R.string.menu_label_disallow_messaged);
                                }
                            }
                            // isRefresh is true only for the first-page request, so older and
                            // pinned pages are passed with false.
                            messagesAdapter.setMessages(data.messages, authors, isRefresh, conversation);
                            updateSubtitle(messagesAdapter);

                            if (!ignoreAutoscroll) {
                                // before the page is first drawn, so the header's request for older pages waits for a scroll up
                                layoutManager.scrollToPosition(messagesAdapter.getItemCount() - 1);
                            }

                            swipeRefresh.setRefreshing(false);
                        }
                    });

                    // After the pinned page arrives, waits 300 ms and then looks for the pinned
                    // message in the history.
                    if (StringUtils.areEqual(requestStr, pinnedRequest) && conversation != null && conversation.getPinnedMessage() != null) {
                        loadingView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int msgPosition = messagesAdapter.getPosition(conversation.getPinnedMessage().id);
                                if(msgPosition != -1) {
                                    showLoading(false);
                                    scrollToPosition2(msgPosition, false);
                                } else {
                                    // the pinned message is not loaded: show it alone in the search list
                                    VKApiMessage msg = conversation.getPinnedMessage();
                                    VKMessagesArray messages = new VKMessagesArray();
                                    messages.add(msg);

                                    AuthorHolder author = messagesAdapter.getAuthor(msg.getPeerId());
                                    if(author == null) {
                                        author = new AuthorHolder(msg.getPeerId());
                                    }
                                    SparseArray<AuthorHolder> authors = new SparseArray<>();
                                    authors.append(author.id, author);

                                    ((DialogActivity) getActivity()).expandSearch();
                                    showSearchResults();
                                    searchAdapter.setMessages(messages, authors, true, null);
                                    hideKeyboard(textInput);
                                }
                            }
                        }, 300);
                    } else {
                        // For the other pages the loader is hidden after 500 ms.
                        loadingView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(false);
                            }
                        }, 500);
                    }
                }
                return;
            }
            // Search results use the same author keys. They fill the search adapter only if search
            // mode is still open when the post runs.
            if (StringUtils.areEqual(requestStr, searchRequest)) {
                if (result != null) {
                    final VKApiMessagesWithProfiles data = (VKApiMessagesWithProfiles) result;
                    final SparseArray<AuthorHolder> authors = new SparseArray<>();

                    if (data.profiles != null) {
                        int count = data.profiles.getCount();
                        for (int i = 0; i < count; i++) {
                            VKApiUserFull profile = data.profiles.get(i);
                            authors.put(profile.id, new AuthorHolder(profile));
                        }
                    }

                    if (data.groups != null) {
                        int count = data.groups.getCount();
                        for (int i = 0; i < count; i++) {
                            VKApiCommunityFull group = data.groups.get(i);
                            authors.put(-group.id, new AuthorHolder(group));
                        }
                    }

                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (searchAdapter != null) {
                                searchAdapter.setMessages(
                                        data.messages, authors, true, data.conversation);
                            }
                        }
                    });

                    loadingView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(false);

                            // An empty result shows the empty text once the loader hides.
                            if (data.messages.size() == 0) {
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 500);
                }
                return;
            }
            // The allow request succeeded: the peer is no longer blocked and the item now offers
            // to deny.
            if (StringUtils.areEqual(requestStr, allowMessagesRequest)) {
                loadingView.post(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                        messagesBlocked = false;
                        if (allowMessagesItem != null) {
                            allowMessagesItem.setTitle(R.string.menu_label_disallow_messaged);
                        }
                    }
                });
                return;
            }
            if (StringUtils.areEqual(requestStr, leaveRequest)) {
                leftChat = true;

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    androidx.core.app.ActivityCompat.invalidateOptionsMenu(activity);
                }
                hideProgressDialog();
                return;
            }
            // The deny request succeeded: the peer is now marked blocked and the item offers to
            // allow.
            if (StringUtils.areEqual(requestStr, unblockRequest)) {
                loadingView.post(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                        messagesBlocked = true;
                        if (allowMessagesItem != null) {
                            allowMessagesItem.setTitle(R.string.menu_label_allow_messaged);
                        }
                    }
                });
                return;
            }
        } else {
            // In ticket chats the result is the bot's answer text. It is shown as an incoming
            // message with from_id 0.
            if (chatType == CHAT_TYPE_TICKET) {
                String text = (String) result;
                VKApiMessage fakeMsg = new VKApiMessage();
                fakeMsg.text = text;
                fakeMsg.text_unwrap = VKUtil.unwrapMentions(text);
                fakeMsg.out = false;
                fakeMsg.peer_id = peerId;
                fakeMsg.from_id = 0;
                fakeMsg.date = TheApp.currentTimeMillis() / 1000L;
                scrollToBottom(true);
                messagesAdapter.addAuthors(forwardAuthors);
                fakeMsg.id = messagesAdapter.addMessage(fakeMsg, false);
                return;
            }

            // A confirmed send: the input, draft, forwards and attachments are cleared, and the
            // sender is set to the current user.
            VKApiMessage msg = (VKApiMessage) result;
            if (msg != null) {
                // reset all data && input forms
                draftText = null;
                textInput.setText("");
                forwardMessages = null;
                clearAttachments();
                msg.from_id = Integer.parseInt(ApiRequests.getSession().getUserId());
                // The pending entry is removed here. onNewMessage drops outgoing messages while any
                // send is still pending, so the confirmed message is added to the adapter directly.
                Integer dummyMsgId = pendingSends.remove(requestStr);
                // placeholder messages shown before sending have negative ids
                if (dummyMsgId != null && dummyMsgId < 0) {
                    // The placeholder becomes the real message, which SendMessageTask also stores
                    // on the device.
                    messagesAdapter.replaceMessage(dummyMsgId, msg);
                    resendMessage(msg);
                } else {
                    messagesAdapter.addMessage(msg, true);
                }
            }

            hideProgressDialog();
        }

        super.showResult(requestStr, result);
    }

    /**
     * In wallpaper mode, sendId 2 removes the saved background for this peer and clears it on
     * screen. Everything else goes to super.
     */
    @Override
    public void onItemUpdate(int sendId) {
        if (isWallpaper && sendId == 2) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                AppSettings.setChatBackground(String.valueOf(peerId), null, false);
                ((DialogActivity) activity).loadBackground(null);
            }
            return;
        }

        super.onItemUpdate(sendId);
    }

    /**
     * Handles dialog confirmations by request code. Context-menu choices arrive with a "key_index"
     * tag: the key finds the action list in menuItems and the index picks the action, so "4521_3"
     * runs the fourth action stored under "4521". The key is also parsed as the message id the
     * action works on.
     */
    @Override
    public void onConfirm(int requestCode, Object tag) {
        if (requestCode == 1006) {
            UserFormatter.sendReport(getActivity(), 6, (String) tag);
            return;
        }
        if (requestCode == 1101) {
            actionRequest = AttachmentHelper.attach(tag, this);
            return;
        }
        if (requestCode == 10066329) {
            sendMessage((String) tag, false);
            return;
        }

        if (requestCode == DIALOG_ID_CONTEXT_MENU) {
            String[] parts = ((String) tag).split("_");
            final int msgId = Integer.parseInt(parts[0]);
            int pos = Integer.parseInt(parts[1]);

            ArrayList<MessageAction> menuItem = menuItems.get(parts[0]);
            if (menuItem != null) {
                MessageAction action = menuItem.get(pos);
                final VKApiMessage msg;
                // Action types are the ones set in onMessageClick: 2 delete, 3 open link, 4 reply,
                // 6 copy, 8 edit, 9 forward, 10 delete for everyone, 11 star toggle, 12 mark read,
                // 14 pin, 15 unpin.
                switch (action.type) {
                    case 2:
                        setLoading(true);
                        deleteRequest = ApiRequests.deleteMessage(msgId, false, commandReceiver);
                        return;
                    case 3: {
                        // The link action keeps its URL in its title.
                        Intent intent = IntentFactory.openLink(getActivity(), TheApp.getInstance().getString(R.string.label_title_link), action.title, getPrimaryColor());
                        if (intent != null) {
                            startActivity(intent);
                            return;
                        }
                        break;
                    }
                    case 4: {
                        Pair<VKList<VKApiMessage>, ArrayList<AuthorHolder>> messagesAndAuthors = collectMessagesAndAuthors(Collections.singletonList(msgId));
                        forwardMessages = messagesAndAuthors.first;
                        forwardAuthors = messagesAndAuthors.second;
                        showForwardPrompt();
                        return;
                    }
                    case 6:
                        ClipboardUtils2.copyToClipboard(getActivity(), action.text);
                        return;
                    case 8:
                        msg = messagesAdapter.getMessage(msgId);
                        if(msg !=  null) {
                            Intent in = IntentFactory.editMessage(msg, peerId, chatType == CHAT_TYPE_CHAT);
                            // Edit opens with request code 1, and a successful result reloads the
                            // history in onActivityResult.
                            startActivityForResult(in, 1);
                            return;
                        }
                        break;
                    case 9:
                        forwardMessages(Collections.singletonList(msgId));
                        return;
                    case 10:
                        setLoading(true);
                        deleteRequest = ApiRequests.deleteMessage(msgId, true, commandReceiver);
                        return;
                    case 11:
                        msg = messagesAdapter.getMessage(msgId);
                        if(msg !=  null) {
                            setLoading(true);
                            if(msg.important) {
                                unstarRequest = ApiRequests.markImportant(Collections.singletonList(msgId), false, commandReceiver);
                                return;
                            }
                            starRequest = ApiRequests.markImportant(Collections.singletonList(msgId), true, commandReceiver);
                            return;
                        }
                        break;
                    case 12:
                        setLoading(true);
                        markReadRequest = ApiRequests.markAsRead(
                                msgId, UserFormatter.toPeerId(peerId, chatType == CHAT_TYPE_CHAT), commandReceiver);
                        return;
                    case 14:
                        setLoading(true);
                        pinRequest = ApiRequests.pinMessage(peerId, msgId, commandReceiver);
                        return;
                    case 15:
                        setLoading(true);
                        unpinRequest = ApiRequests.unpinMessage(peerId, msgId, commandReceiver);
                        return;
                    default:
                        break;
                }
            }
        } else {
            // Delete-all keeps its id in exportRequest, so its result closes the screen.
            if (requestCode == DIALOG_ID_DELETE_ALL) {
                showLoading();
                exportRequest = ApiRequests.deleteDialog(UserFormatter.toPeerId(peerId, chatType == CHAT_TYPE_CHAT), commandReceiver);
                return;
            }
            if (requestCode == DIALOG_ID_ANALYZER_SAVE) {
                showProgressDialog();
                shareRequest = ApiRequests.exportDialog(
                        UserFormatter.toPeerId(peerId, chatType == CHAT_TYPE_CHAT), true, commandReceiver);
                return;
            }
            if (requestCode != DIALOG_ID_EXPORT) {
                super.onConfirm(requestCode, tag);
                return;
            }
            // Shares the exported file through the system chooser with read permission on the Uri.
            // Failures are only logged.
            if (exportUri != null) {
                try {
                    Intent cm = new Intent(Intent.ACTION_SEND);
                    cm.setDataAndType(exportUri, "text/*");
                    cm.putExtra(Intent.EXTRA_STREAM, exportUri);
                    cm.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent shareChooserIntent = Intent.createChooser(cm, getText(R.string.action_share));
                    startActivity(shareChooserIntent);
                } catch (Throwable t) {
                    Logger.exception(32, t);
                }
            }
        }
    }

    /**
     * Codes 0 (chat settings) and 1 (edit) reload the history on RESULT_OK. Any other outcome
     * falls through to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    reloadMessages(false);
                    return;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Cancelling the progress dialog cancels the export request.
     */
    @Override
    public void onCancel2(int requestCode, Object tag) {
        switch (requestCode) {
            case DIALOG_ID_PROGRESS:
                CommandService.cancel(shareRequest);
                break;

            default:
                super.onCancel2(requestCode, tag);
        }
    }

    /**
     * Restores saved state, then builds the adapter and layout manager. It applies the initial
     * forwards, attachments and draft inputs, starts the cache load and the first-page request,
     * and sets up the controls for the chat type. If the session is not authorized, the screen
     * closes before any adapter is made.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // peerId is set before the superclass call, so getDraftKey, which returns it, is valid
        // from then on.
        peerId = getArguments().getInt("arg.id");

        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            HashMap<String, ArrayList<MessageAction>> it =
                    (HashMap<String, ArrayList<MessageAction>>) savedInstanceState.getSerializable("menu_items");
            if (it != null) {
                menuItems = it;
            }
            isWallpaper = savedInstanceState.getBoolean("is_wallpaper");
        }

        // The four theme colours go into the swipe colour scheme in reverse order, colorAccentDark
        // first and colorPrimary last. Indices 4 and 5 are the bubble colours, 0 if unset.
        final int[] colors = new int[4];
        TypedArray a = getActivity().getTheme().obtainStyledAttributes(
                new int[]{R.attr.colorPrimary, R.attr.colorPrimaryDark, R.attr.colorAccent, R.attr.colorAccentDark,
                        R.attr.themeChatLeftBgColor, R.attr.themeChatRightBgColor
                });
        colors[3] = a.getResourceId(0, R.color.black);
        colors[2] = a.getResourceId(1, R.color.black);
        colors[1] = a.getResourceId(2, R.color.black);
        colors[0] = a.getResourceId(3, R.color.black);
        leftBubbleColor = a.getColor(4, 0);
        rightBubbleColor = a.getColor(5, 0);
        a.recycle();
        swipeRefresh.setColorSchemeResources(colors);

        title = getArguments().getString("arg.name");
        url = getArguments().getString("arg.url");

        if (savedInstanceState != null) {
            forwardMessages = savedInstanceState.getParcelable("arg.FORWARD_MESSAGE_IDS");
            forwardAuthors = (ArrayList<AuthorHolder>) savedInstanceState.getSerializable("arg.FORWARD_MESSAGE_IDS_AUTHORS");
            messagesBlocked = savedInstanceState.getBoolean("arg.ARG_MESSAGES_BLOCKED");
        }
        // Saved forwards come first; the arguments are used only when none were saved.
        if (forwardMessages == null) {
            forwardMessages = getArguments().getParcelable("arg.FORWARD_MESSAGE_IDS");
            forwardAuthors = (ArrayList<AuthorHolder>) getArguments().getSerializable("arg.FORWARD_MESSAGE_IDS_AUTHORS");
        }

        VKAttachments initAttachments = (VKAttachments) getArguments().getParcelable("arg.ATTACHMENTS");
        chatType = getArguments().getInt("arg.type");

        if(!ApiRequests.getSession().isAuthorized()) {
            finishActivity();
            return;
        }

        messagesAdapter = new ThreadItemsAdapter(getActivity(), adapterListener, chatType, leftBubbleColor, rightBubbleColor);
        messagesAdapter.setHasBackground(((DialogActivity) getActivity()).isBackgroundSet());
        recyclerView.setAdapter(messagesAdapter);

        layoutManager = new LinearLayoutManager(getActivity());
        // Stacks from the end, so a short history sits at the bottom of the screen.
        layoutManager.setStackFromEnd(true);
        // Pull-to-refresh treats the list as always able to scroll up, and as able to scroll down
        // until the last item is fully visible. The pull from the bottom therefore starts only at
        // the very end.
        swipeRefresh.setCanChildScrollCallback(new MultiSwipeRefreshLayout.CanChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp() {
                return true;
            }

            @Override
            public boolean canChildScrollDown() {
                return layoutManager.findLastCompletelyVisibleItemPosition() != layoutManager.getItemCount() - 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                messagesAdapter.setScrollState(newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Hides the scroll button once the end is visible. First visible 40 plus 10
                // children gives 50, which reaches a total of 50.
                final int visibleItemCount = layoutManager.getChildCount();
                final int totalItemCount = layoutManager.getItemCount();
                final int
                        lastItem = layoutManager.findFirstVisibleItemPosition() + visibleItemCount;
                if (lastItem >= totalItemCount) {
                    hideScrollButton();
                }
            }
        });

        showForwardPrompt();
        // Initial attachments replace whatever the input already held.
        if (initAttachments != null && initAttachments.size() > 0) {
            clearAttachments();
            for (VKAttachments.VKApiAttachment attachment : initAttachments) {
                addVkAttachment(attachment);
            }
        }

        // The cache load runs on singleExecutor, and the first-page request is started right after
        // it.
        new LoadMessagesTask().executeOnExecutor(singleExecutor);
        setHasOptionsMenu(!(chatType == CHAT_TYPE_CHANNEL || chatType == CHAT_TYPE_TICKET));

        reloadMessages(false);

        // Prefilled text, photos and file apply only on a fresh start, not after recreation. The
        // text "$$$share$$$" turns on share mode instead of filling the input.
        if (savedInstanceState == null) {
            String text = getArguments().getString("arg.ARG_TEXT");
            ArrayList<Uri> photoUris = getArguments().getParcelableArrayList("arg.ARG_PHOTOS");
            Uri fileUri = getArguments().getParcelable("arg.ARG_FILE");

            if (TextUtils.equals(text, "$$$share$$$")) {
                shareMode = true;
            } else if (!TextUtils.isEmpty(text)) {
                textInput.setText(text);
                textInput.setSelection(textInput.length());
            }

            if (photoUris != null) {
                for (Uri photoUri : photoUris) {
                    uploadUri(photoUri);
                }
            }

            if (fileUri != null) {
                attachDocument(fileUri);
            }
        }

        onAttachmentsChanged();

        // Channels get no input buttons and no recorder. Tickets show a banner whose button hides
        // the bot chat, and a send button instead of the recorder and smiles. Other chats show the
        // bot banner only for the bot peer, and tapping it clears the bot peer.
        if (chatType == CHAT_TYPE_CHANNEL) {
            if (buttonsView != null) {
                buttonsView.setVisibility(View.GONE);
            }
            if (recordView != null) {
                recordView.setVisibility(View.GONE);
            }
        } else if (chatType == CHAT_TYPE_TICKET) {
            botHideView.setVisibility(View.VISIBLE);
            botText.setText(R.string.label_bot_remove_chat);
            btnBotHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    botHideView.setVisibility(View.GONE);
                    AppSettings.setBotChatVisible(false, false);
                }
            });

            if (recordView != null) {
                recordView.setVisibility(View.GONE);
            }
            postButton.setVisibility(View.VISIBLE);
            View smilesView = rootView.findViewById(R.id.btn_smiles);
            if (smilesView != null) {
                smilesView.setVisibility(View.GONE);
            }
        } else {
            botText.setText(R.string.label_bot_turn_off);
            botHideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    botHideView.setVisibility(View.GONE);
                    AppSettings.setBotUserId(0, false);
                    enableBotItem.setTitle(R.string.label_bot_turn_on);
                }
            });

            if (isBotChat()) {
                botHideView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the cached messages and authors for this peer in the background and shows them before
     * the network page arrives.
     */
    private class LoadMessagesTask extends AsyncTask<Void, Void, Void> {
        private VKMessagesArray messages;
        private SparseArray<AuthorHolder> authors;

        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            messages = new VKMessagesArray();
            authors = new SparseArray<>();

            Cursor cursor = null;
            try {
                cursor = DocumentStorage.queryMessages(peerId, chatType == CHAT_TYPE_CHAT);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        VKApiMessage m = DocumentStorage.readMessage(cursor);
                        if (m != null) {
                            messages.add(m);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (IllegalStateException e) {
                Logger.error(128, "IllegalStateException in MessagesFragment");
            } finally {
                IoUtils.closeQuietly(cursor);
            }

            // Copies the stored authors into a SparseArray under the same ids.
            HashMap<Integer, AuthorHolder> dialogAuthors = DocumentStorage.loadAuthors(peerId, chatType == CHAT_TYPE_CHAT);
            if (dialogAuthors != null) {
                for (Integer authorId : dialogAuthors.keySet()) {
                    authors.put(authorId, dialogAuthors.get(authorId));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            int count = messages.size();
            // An empty cache leaves the loader up. The subtitle is still computed from the
            // adapter's current authors.
            if (count > 0) {
                messagesAdapter.setMessages(messages, authors, true, null);
                scrollToBottom(false);
                loadingView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                    }
                }, 500);
            }

            updateSubtitle(messagesAdapter);

            // Starts the first page only if no history or search request has started yet. The
            // loader is shown when the cache was empty.
            if (!messagesLoading) {
                reloadMessages(messages.size() == 0);
            }
        }
    }

    /**
     * Stores one message on the device off the main thread.
     */
    private class SendMessageTask extends AsyncTask<Void, Void, Void> {
        private VKApiMessage message;

        private SendMessageTask(VKApiMessage message) {
            this.message = message;
        }

        @Override
        protected Void doInBackground(Void... params) {
            DocumentStorage.saveMessage(message);

            return null;
        }
    }

    /**
     * Fades the button out over 300 ms, resets the unread count, and hides the counter once the
     * same 300 ms have passed.
     */
    public void hideScrollButton() {
        if (scrollButtonVisible) {
            newMessageCount = 0;
            scrollButtonVisible = false;
            scrollButton.animate().alpha(0.0f).setDuration(300).start();
            msgCounter.postDelayed(new Runnable() {
                @Override
                public void run() {
                    msgCounter.setVisibility(View.INVISIBLE);
                }
            }, 300);
        }
    }

    /**
     * Cancels any pending search before updateSearch decides whether to exit or to schedule a new
     * one.
     */
    public void setSearchQuery(String query) {
        searchQuery = query;
        handler2.removeCallbacks(searchRunnable);
        updateSearch();
    }

    /**
     * Shows the loader and empties old results only when withProgress is set. The request's id is
     * stored in searchRequest for showResult.
     */
    public void searchMessages(String query, boolean withProgress) {
        if (withProgress) {
            setLoadingVisibility(true, false);

            if (searchAdapter != null) {
                searchAdapter.clear();
            }
        }

        messagesLoading = true;
        searchRequest = ApiRequests.searchMessages(peerId, chatType == CHAT_TYPE_CHAT, query, 0, 100, commandReceiver);
    }

    public void reloadMessages(boolean withProgress) {
        loadMessages(withProgress, false);
    }

    /**
     * Ticket chats have no server history: the loader and spinner stop, and the empty bot view
     * shows when the adapter holds exactly two items. Other chats call getHistory with 0 and 50,
     * and the id is stored in refreshRequest.
     */
    public void loadMessages(boolean withProgress, boolean preferLocal) {
        if (chatType == CHAT_TYPE_TICKET) {
            showLoading(false);
            swipeRefresh.setRefreshing(false);
            if (messagesAdapter.getItemCount() == 2) {
                emptyBot.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (withProgress) {
            showLoading(true);
        }
        messagesLoading = true;
        refreshRequest = ApiRequests.getHistory(peerId, chatType, 0, 50, preferLocal, commandReceiver);
    }

    /**
     * In wallpaper mode the image is uploaded as this peer's chat background instead of becoming
     * an attachment.
     */
    @Override
    protected void uploadUri(Uri uri) {
        if (isWallpaper) {
            new AttachmentsFragment.FileUploadTask(String.valueOf(peerId)).execute(uri);
        } else {
            super.uploadUri(uri);
        }
    }

    /**
     * Wallpaper mode uses only the first Uri, and a null or empty list does nothing.
     */
    @Override
    protected void uploadUris(List<Uri> uris) {
        if (isWallpaper) {
            if (uris != null && uris.size() > 0) {
                new AttachmentsFragment.FileUploadTask(String.valueOf(peerId)).execute(uris.get(0));
            }
        } else {
            super.uploadUris(uris);
        }
    }

    /**
     * Drafts are keyed by peer id, so each conversation keeps its own draft.
     */
    @Override
    String getDraftKey() {
        return String.valueOf(peerId);
    }

    /**
     * Listens for the recorder's UI broadcasts. It is registered only between onResume and
     * onPause.
     */
    private class UiEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // a recorded audio message is sent once recording has completed
            if(intent.getExtras().getInt("EVENT_TYPE", 0) == 2001 && audioSent) {
                audioSent = false;
                onSendRequested();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // From API level TIRAMISU on, the receiver is registered as not exported, so outside apps
        // cannot send to it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("top.oply.oplayer.action.ui_receiver");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(uiReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(uiReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receiver and stops playback. The player is reset but kept for reuse until
     * onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();

        Context context = getActivity();
        if (context != null) {
            context.unregisterReceiver(uiReceiver);
        }

        handler2.removeCallbacks(audioProgressRunnable);
        if(audioPlayer != null) {
            audioPlayer.reset();
        }
        playingUrl = null;
    }

    /**
     * Group chats use the group menu and other chats the user menu. Items are set to match the
     * current state, missing items are skipped, and the allow and bot items are kept so their
     * titles can be updated later.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(chatType == CHAT_TYPE_CHAT ? R.menu.chat_group : R.menu.chat_user, menu);
        MenuItem item = menu.findItem(R.id.id_attach);
        if (item != null) {
            item.setIcon(IconLoader.getDrawable(TheApp.getInstance(), R.drawable.ic_post_attach_svg));
        }

        if (chatType == CHAT_TYPE_CHAT && conversation != null) {
            item = menu.findItem(R.id.id_chat);
            // The chat settings item shows only when the member count is positive.
            boolean visible = conversation.getMembersCount() > 0;
            item.setVisible(visible);
        }

        item = menu.findItem(R.id.id_leave_chat);
        if (item != null) {
            item.setVisible(!leftChat);
        }

        allowMessagesItem = menu.findItem(R.id.id_allow_messages);
        // The allow/deny item is hidden for positive peer ids, so it appears only for negative
        // ones.
        if (allowMessagesItem != null && peerId > 0) {
            allowMessagesItem.setVisible(false);
        }

        item = menu.findItem(R.id.id_read_all);
        if (item != null) {
            item.setVisible(!AppSettings.isAutoReadEnabled());
        }

        item = menu.findItem(R.id.id_bg);
        if (item != null) {
            item.setVisible(AppSettings.isChatBackgroundEnabled());
        }

        item = menu.findItem(R.id.id_transparent);
        if (item != null) {
            item.setChecked(AppSettings.isTransparentBubbles());
        }

        item = menu.findItem(R.id.id_pin_dialog);
        if(item != null && conversation != null) {
            item.setTitle(conversation.getStarred() ? R.string.label_unpin_dialog : R.string.label_pin_dialog);
        }

        enableBotItem = menu.findItem(R.id.id_enable_bot);
        if(enableBotItem != null) {
            enableBotItem.setVisible(StringUtils.isBotChatAvailable());
            if (AppSettings.getBotUserId() == peerId) {
                enableBotItem.setTitle(R.string.label_bot_turn_off);
            } else {
                enableBotItem.setTitle(R.string.label_bot_turn_on);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Receives item events from both adapters. The post-related callbacks here are empty or return
     * false.
     */
    private ThreadItemsAdapter.ItemsAdapterListener adapterListener = new ThreadItemsAdapter.ItemsAdapterListener() {
        @Override
        public void onPostAttachmentClick(VKApiPost post, VKAttachments.VKDrawableAttachment drawableAttachment) {

        }

        @Override
        public boolean canReportPost(VKApiPost post) {
            return false;
        }

        @Override
        public boolean canDeletePost(VKApiPost post) {
            return false;
        }

        @Override
        public boolean canBookmarkPost(VKApiPost post) {
            return false;
        }

        @Override
        public boolean canEditPost(VKApiPost post) {
            return false;
        }

        @Override
        public boolean canPinPost(VKApiPost post) {
            return false;
        }

        @Override
        public void onVote(AddVoteCommand.VoteHolder holder, boolean isNeedCancel, ArrayList<Long> ids) {

        }

        @Override
        public void onPollClick(VKApiPoll poll, AuthorHolder ownerNames) {
            startActivity(IntentFactory.pollResults(poll, ownerNames));
        }

        @Override
        public void onDocumentClick(VKApiDocument doc) {
            if (doc.isGif()) {
                Intent gifIntent = IntentFactory.gifViewer(doc);
                startActivity(gifIntent);
            } else {
                showDialog(AttachmentHelper.documentDialog(doc), "tag.doc");
            }
        }

        @Override
        public void onProfileClick(int feedFilter, String ownerId, String ownerName) {
            Intent i = IntentFactory.profile(feedFilter, ownerId, ownerName);
            if (i != null) {
                startActivity(i);
            }
        }

        @Override
        public void onMarketClick(VKApiMarket m) {
            startActivity(IntentFactory.marketItem(m));
        }

        @Override
        public void onAlbumClick(VKApiPhotoAlbum a) {

        }

        // In selection mode a tap toggles the message's selection. Otherwise it builds the action
        // list for the message, stores it in menuItems under the tag and shows the list; the
        // chosen index comes back in onConfirm. A position of 0 is replaced by the message id as
        // the key.
        @Override
        public void onMessageClick(VKApiMessage m, int position) {
            if(m == null) {
                return;
            }

            if(actionMode != null) {
                deselectMessage(position == 0 ? m.getId() : position);
            } else {
                if (position == 0) {
                    position = m.getId();
                }

                ArrayList<MessageAction> temp = new ArrayList<>();
                // messages can be edited or deleted for everyone within 24 hours
                boolean canEditAction  = (System.currentTimeMillis() / 1000) - m.date < 86400;

                if (canEditAction && m.out) {
                    temp.add(new MessageAction(TheApp.getInstance().getString(R.string.label_menu_edit), 8));
                }
                temp.add(new MessageAction(TheApp.getInstance().getString(R.string.label_menu_delete), 2));
                if (canEditAction && m.out) {
                    temp.add(new MessageAction(TheApp.getInstance().getString(R.string.label_menu_delete_for_all), 10));
                }
                if (chatType != CHAT_TYPE_CHANNEL) {
                    temp.add(new MessageAction(TheApp.getInstance().getString(R.string.label_menu_reply), 4));
                }
                if(!m.out && !AppSettings.isAutoReadEnabled()) {
                    temp.add(new MessageAction(TheApp.getInstance().getString(R.string.menu_label_mark_as_read), 12));
                }
                temp.add(new MessageAction(TheApp.getInstance().getString(R.string.label_menu_forward), 9));
                temp.add(new MessageAction(TheApp.getInstance().getString(m.important ? R.string.label_menu_unstar : R.string.label_menu_star), 11));

                // 0 when there is no pinned message. Pin or unpin is offered only in group chats.
                int pinnedMsgId = conversation != null && conversation.getPinnedMessage() != null ? conversation.getPinnedMessage().id : 0;
                if (conversation != null && conversation.isChat()) {
                    if (m.id == pinnedMsgId) {
                        temp.add(new MessageAction(TheApp.getInstance().getString(R.string.label_message_unpin), 15));
                    } else {
                        temp.add(new MessageAction(TheApp.getInstance().getString(R.string.label_message_pin), 14));
                    }
                }

                if(!TextUtils.isEmpty(m.text_unwrap)) {
                    temp.add(new MessageAction(TheApp.getInstance().getString(R.string.menu_label_copy_text),
                            6, m.text_unwrap));
                }

                // Each link found in the text adds an open-link action whose title is the link.
                ArrayList<String> links = UserFormatter.extractLinks(m.text, 10);
                for (String link : links) {
                    temp.add(new MessageAction(link, 3));
                }

                ArrayList<String> items = new ArrayList<String>(temp.size());

                for (MessageAction s : temp) {
                    items.add(s.title);
                }

                String tag = String.valueOf(position);
                menuItems.put(tag, temp);
                DialogFragment dlg = ListDialogFragment.newInstanceWithoutImages(DIALOG_ID_CONTEXT_MENU,
                        TheApp.getInstance().getString(R.string.title_actions), tag, items, false);

                dlg.setCancelable(true);
                showDialog(dlg, "msg_actions_dialog");
            }
        }

        // Toggles one item. Selection mode ends when nothing is left selected; otherwise its title
        // shows the count.
        private void deselectMessage(int id) {
            ThreadItemsAdapter adapter = (ThreadItemsAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.toggleSelection(id);
                if(actionMode != null) {
                    if (adapter.getSelectedCount() == 0) {
                        actionMode.finish();
                        actionMode = null;
                    } else {
                        actionMode.setTitle(getString(R.string.selected_contextual_title,
                                adapter.getSelectedCount()));
                    }
                }
            }
        }

        @Override
        public void onAudioMessageClick(int id, VKApiPreview preview) {
            // The same URL toggles pause and resume. A different URL stops and resets the player
            // and prepares the new one asynchronously; playback then starts in
            // audioPreparedListener. Any exception clears the playback state.
            try {
                if (TextUtils.equals(playingUrl, preview.audioMessage.mp3Url)) {
                    // toggle play or pause
                    if (audioPlayer.isPlaying()) {
                        audioPlayer.pause();
                        audioPlaying = false;
                    } else {
                        audioPlayer.start();
                        audioPlaying = true;
                    }
                } else {
                    // Progress and duration go back to 0 until the new clip is prepared.
                    playPosition = 0;
                    audioDuration = 0;
                    audioPlayer.stop();
                    audioPlayer.reset();

                    audioPlaying = true;
                    audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    audioPlayer.setDataSource(preview.audioMessage.mp3Url);
                    audioPlayer.prepareAsync();
                    playingUrl = preview.audioMessage.mp3Url;
                    playingMessageId = id;
                }
                messagesAdapter.notifyItemChanged(messagesAdapter.getPosition(id));
            } catch (Exception ignored){
                audioPlaying = false;
                playingUrl = null;
            }
        }

        // Requests the document for one id. The result reaches onDocumentsLoaded through
        // loadRequest.
        @Override
        public void onDocumentsRequest(String docId, String oid) {
            ArrayList<String> docIds = new ArrayList<>(1);
            docIds.add(docId);
            showLoading();
            loadRequest = ApiRequests.loadDocuments(docIds,
                    UserFormatter.toPeerId(peerId, chatType == CHAT_TYPE_CHAT), commandReceiver);
        }

        @Override
        public void onPostMenuClick(VKApiPost post) {

        }

        // Shows a warning with the id as its tag. Code 1002 is not handled in this fragment's
        // onConfirm, so confirming goes to super.
        @Override
        public void onAudioSearch(String riaaOid) {
            DialogFragment dlg = MessageDialog.newInstanceWithCancel(1002, 0,
                    TheApp.getInstance().getString(R.string.label_warning),
                    TheApp.getInstance().getString(R.string.label_riaa_warning),
                    TheApp.getInstance().getString(R.string.label_search),
                    true, riaaOid, 0);
            dlg.setCancelable(true);
            showDialog(dlg, "music_warning");
        }

        @Override
        public void onPostClick(VKApiPost post) {
        }

        @Override
        public void onPostAuthorClick(int position, VKApiPost item) {
        }

        @Override
        public void onPostLikesClick(int position, VKApiPost item) {
        }

        @Override
        public void onHeaderClick() {

        }

        @Override
        public void onPostCommentsClick(int position, VKApiPost item) {

        }

        // Requests older messages from the given position. Their result is added without scrolling
        // to the bottom.
        @Override
        public void onLoadMore(int position) {
            olderRequest = ApiRequests.getHistory(peerId, chatType, position, 100, false, commandReceiver);
        }

        @Override
        public void onPostRepostClick(int position, VKApiPost item) {

        }

        @Override
        public void onPostOpen(VKApiPost post, HashMap<Integer, AuthorHolder> authors, boolean importantOnly) {
            startActivity(IntentFactory.postView(post, authors, importantOnly));
        }

        @Override
        public void onPostBookmarkClick(int position, VKApiPost item) {

        }

        @Override
        public void onCommentClick(VKApiPost post, HashMap<Integer, AuthorHolder> hashMap, VKApiComment comment) {

        }

        @Override
        public void onPostShareClick(int position, VKApiPost post) {

        }

        // Opens selection mode if needed and toggles the pressed message, keyed the same way as in
        // onMessageClick.
        @Override
        public void onMessageLongClick(VKApiMessage message, int position) {
            startSelectionMode();
            if (position == 0) {
                position = message.getId();
            }

            deselectMessage(position);
        }

        @Override
        public void onUrlClick(String uri) {
            Intent i = IntentFactory.openUrl(uri, true);
            startActivity(i);
        }

        @Override
        public void onOwnerClick(String id, String title, boolean isGroup) {
            Intent i = IntentFactory.ownerProfile(getActivity(), id, title, isGroup, getPrimaryColor());
            if (i != null) {
                startActivity(i);
            }
        }

        @Override
        public void onAppLinkClick(String companyId, String id, String title) {
            Intent i = IntentFactory.externalApp(companyId, id, title);
            startActivity(i);
        }

        // Opening the attachment is handed to AttachmentHelper, with this fragment as host.
        @Override
        public void onAttachmentClick(VKApiMessage msg, VKAttachments.VKDrawableAttachment a) {
            AttachmentHelper.openAttachment(MessagesFragment.this, msg, a);
        }
    };
}
