/*
 * Shows one conversation in a MessagesFragment and keeps it live through a bound LongPollService.
 * While the activity is started it binds, registers replyMessenger by sending message 1, and
 * IncomingMessageHandler routes each Update for this peer to the fragment; on stop it sends
 * message 2 and unbinds. Plain new messages are saved to DocumentStorage on the thread pool, and
 * removed messages are deleted from it. The activity also manages the chat background, the title,
 * and a toolbar search whose back and navigation presses first leave search mode; dialog types 2
 * and 3 skip the binding, the search menu and title updates.
 */
package com.welvevik.vkfree.ui;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.gcm.FcmService;
import com.welvevik.vkfree.service.LongPollService;
import com.welvevik.vkfree.service.Update;
import com.welvevik.vkfree.storage.manager.DocumentStorage;
import com.vk.sdk.api.model.VKApiMessage;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKList;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.ItemChangeListener;
import app.ui.fragment.ListDialogFragment;
import app.ui.fragment.MessagesFragment;
import graphics.IconLoader;
import settings.AppSettings;
import util.SearchViewHelper;

import java.util.ArrayList;

public class DialogActivity extends BaseActivity implements ItemChangeListener, ListDialogFragment.ItemSelectedListener {

    /**
     * Created during field initialization on the main thread, so it runs there and its fragment
     * calls happen on the UI thread.
     */
    private class IncomingMessageHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            // Only code 3 carries an Update; any other code goes to the default Handler.
            switch (msg.what) {
                case 3:
                    Update u = (Update) msg.obj;

                    // Types 8 and 61 compare peerId with profileId directly, before the general
                    // peer check further down.
                    if (u.type == 8) {
                        if (u.peerId == profileId) {
                            dialogFragment.markAuthorOnline(u.peerId);
                        }
                    } else if (u.type == 61) {
                        if (u.peerId == profileId) {
                            dialogFragment.showTypingIndicator(u.peerId);
                        }
                    } else if (u.type == 62) {
                        // profileId loses 2000000000 only when it is larger, so 2000000005 gives 5
                        // while 42 stays 42; the typing indicator then shows u.userId, not the
                        // peer.
                        final int localProfileId = profileId > 2000000000 ? profileId - 2000000000 : profileId;
                        if (u.peerId == localProfileId) {
                            dialogFragment.showTypingIndicator(u.userId);
                        }
                    } else if (profileId == u.peerId) {
                        if (u.type == 4) {
                            if (dialogFragment != null) {
                                // catch attachments
                                final VKApiMessage msgObj = u.toMessage();

                                // A message with an attachment type, an action or a forward entry
                                // is not shown from the update; the fragment fetches it by id, and
                                // it is not saved here.
                                if (u.params.get("attach1_type") != null
                                        || msgObj.action != null
                                        || u.params.get("fwd") != null) {
                                    dialogFragment.requestDialogInfo(msgObj.getId());
                                } else {
                                    // Plain messages are shown at once and saved in the background
                                    // with this conversation's id.
                                    dialogFragment.onNewMessage(msgObj);

                                    new SaveMessageTask(profileId, msgObj).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        } else if (u.type == 2) {
                            // Acts only when bit 0x80 is set in flags, so flags 0x81 passes and
                            // 0x01 does not; the message is then dropped from the list and from
                            // storage.
                            if (dialogFragment != null && (u.flags & 0x80L) == 128L) {
                                dialogFragment.onMessageRemoved(u.messageId);

                                new RemoveMessageTask(u.messageId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } else if (u.type == 6) {
                            if (dialogFragment != null) {
                                // Type 6 passes true and type 7 passes false for the same message
                                // id.
                                dialogFragment.updateReadState(true, u.messageId);
                            }
                        } else if (u.type == 7) {
                            if (dialogFragment != null) {
                                dialogFragment.updateReadState(false, u.messageId);
                            }
                        }
                    }

                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Writes one message to DocumentStorage on a pool thread so the UI thread does not wait on
     * storage.
     */
    private class SaveMessageTask extends AsyncTask<Void, Void, Void> {

        private int ownerId;
        private VKApiMessage message;

        private SaveMessageTask(int ownerId, VKApiMessage message) {
            this.ownerId = ownerId;
            this.message = message;
        }

        @Override
        protected Void doInBackground(Void... params) {
            DocumentStorage.saveMessage(message);

            return null;
        }
    }

    /**
     * Deletes by the id passed to the constructor, which the handler takes from u.messageId.
     */
    private class RemoveMessageTask extends AsyncTask<Void, Void, Void> {

        private int peerId;

        private RemoveMessageTask(int peerId) {
            this.peerId = peerId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            DocumentStorage.deleteMessage(this.peerId);

            return null;
        }
    }

    /**
     * Set in onServiceConnected and cleared on disconnect; null until the service connects.
     */
    private Messenger serviceMessenger = null;
    private boolean isBound = false;

    // handler for messages come back from Service
    private final Messenger replyMessenger = new Messenger(new IncomingMessageHandler());

    /**
     * On connect the binder is wrapped and message 1 is sent with replyMessenger as replyTo, which
     * is where the service's replies arrive; a failed send is ignored and the activity still
     * counts as bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            try {
                Message msg = Message.obtain(null, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }

            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
            isBound = false;
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private SearchView searchView;
    private int profileId;
    private NotificationManager notificationManager;
    private String currentBackgroundUrl;
    private boolean hasBackground;
    private TextView titleView;
    private int dialogType;
    private MessagesFragment dialogFragment;
    private View rootView;

    /**
     * Returns null when chat backgrounds are off; otherwise the URL stored under profileId, or the
     * default when that is empty.
     */
    private String getBackgroundUrl() {
        String bgUrl = null;
        if (AppSettings.isChatBackgroundEnabled()) {
            bgUrl = AppSettings.getChatBackground(String.valueOf(profileId));
            if (TextUtils.isEmpty(bgUrl)) {
                bgUrl = AppSettings.getDefaultChatBackground();
            }
        }

        return bgUrl;
    }

    @Override
    public void onItemSelected(int callerId, int action, Parcelable item) {
        if (dialogFragment != null) {
            dialogFragment.onItemSelected(callerId, action, item);
        }
    }

    /**
     * Types 2 and 3 keep the title set at creation; posting lets this be called from any thread.
     */
    public void setTitleText(final String text) {
        if (dialogType != 2 && dialogType != 3) {
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    titleView.setText(text);
                }
            });
        }
    }

    public boolean isBackgroundSet() {
        return hasBackground;
    }

    public void expandSearch() {
        if (searchView != null) {
            searchView.onActionViewExpanded();
        }
    }

    /**
     * The raw argument is stored before the fallback so onResume compares it with what
     * getBackgroundUrl returns; an empty URL with backgrounds on uses the default.
     */
    public void loadBackground(String url) {
        currentBackgroundUrl = url;
        if (TextUtils.isEmpty(url) && AppSettings.isChatBackgroundEnabled()) {
            url = AppSettings.getDefaultChatBackground();
        }
        // The dark theme background is set under the image in both cases.
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr
                .themeBackgroundDark));
        ImageView bgView = (ImageView) findViewById(R.id.bg_image);
        if (TextUtils.isEmpty(url)) {
            hasBackground = false;

            // Resource 0 clears the image view.
            bgView.setImageResource(0);
        } else {
            hasBackground = true;

            getImageLoader().load(url, bgView, 0, null, ImageView.ScaleType.CENTER_CROP);
        }
    }

    @Override
    public void onCancel2(int cause, Object extra) {
        // Causes 12, 13, 15 and 10066329 stop here; 14 goes to the fragment and then on to the
        // base class; all others go only to the base class.
        switch (cause) {
            case 12:
            case 10066329:
            case 13:
            case 15:
                break;
            case 14:
                if (dialogFragment != null) {
                    dialogFragment.onCancel2(cause, extra);
                }
                // falls through
            default:
                super.onCancel2(cause, extra);
        }
    }

    @Override
    public void onItemUpdate(int callerId) {
        if (dialogFragment != null) {
            dialogFragment.onItemUpdate(callerId);
        }
    }

    @Override
    protected BaseFragment createContentHandler() {
        return dialogFragment;
    }

    @Override
    public void onBackPressed() {
        // When exitSearchMode returns true the search view is collapsed and the activity stays;
        // only otherwise does back reach the base class.
        if  (dialogFragment.exitSearchMode()) {
            if (searchView != null) {
                searchView.onActionViewCollapsed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // make sure to redirect to Login activity if appropriate
        if (!ensureLoggedIn()) {
            // Stops setup when ensureLoggedIn returns false, leaving the layout and the fragment
            // unset.
            return;
        }

        // Defaults to 0 when the extra is missing; it keys the background, the notification to
        // cancel, the peer matching and the active peer sent to FcmService.
        profileId = getIntent().getIntExtra("extra.profile_id", 0);

        setContentView(R.layout.activity_toolbar);

        // Must follow setContentView, since loadBackground looks up bg_image in the layout.
        loadBackground(getBackgroundUrl());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String name = getIntent().getStringExtra("extra.name");
        String avatarUrl = getIntent().getStringExtra("extra.avatarUrl");

        VKList<VKApiMessage> forwardMessages = getIntent().getParcelableExtra("extra.FORWARD_MESSAGES");
        ArrayList messageAuthors = (ArrayList) getIntent().getSerializableExtra("extra.FORWARD_MESSAGES_AUTHORS");

        VKAttachments attachments = getIntent().getParcelableExtra("extra.ATTACHMENTS");
        String shareText = getIntent().getStringExtra("extra.TEXT");

        ArrayList photos = getIntent().getParcelableArrayListExtra("extra.PHOTOS");

        Uri fileUri = getIntent().getParcelableExtra("extra.FILE");

        dialogType = getIntent().getIntExtra("extra.type", 0);
        // Type 2 gets a fixed title; other types show the name extra.
        String title = dialogType == 2
                ? TheApp.getAppContext().getString(R.string.label_important_messages) : name;

        View view = addToolbarTitle(title);
        // The toolbar arrow mirrors onBackPressed but calls finish directly instead of the base
        // back handling.
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogFragment.exitSearchMode()) {
                    if (searchView != null) {
                        searchView.onActionViewCollapsed();
                    }
                } else {
                    finish();
                }
            }
        });
        titleView = (TextView) view.findViewById(R.id.text);

        rootView = findViewById(android.R.id.content);

        // The fragment manager restores the fragment after recreation, so it is built from the
        // intent extras only on first creation and otherwise found by tag.
        if (savedInstanceState == null) {
            dialogFragment = MessagesFragment.newInstance(profileId, dialogType, name, avatarUrl, forwardMessages,
                    messageAuthors, attachments, shareText, photos, fileUri);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment,
                    this.dialogFragment,
                    "com.welvevik.vkfree.ui.TAG_FRAGMENT_DIALOG").commit();
        } else {
            this.dialogFragment = (MessagesFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_DIALOG");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Types 2 and 3 get no search menu, so searchView stays null and the null checks elsewhere
        // skip it.
        if (dialogType == 2 || dialogType == 3) {
            return super.onCreateOptionsMenu(menu);
        }

        getMenuInflater().inflate(R.menu.search, menu);

        final MenuItem mi = menu.findItem(R.id.action_search);
        if (mi != null) {
            mi.setIcon(IconLoader.getDrawable(TheApp.getAppContext(), R.drawable.ic_bar_search_svg));
        }

        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // A maximum width of Integer.MAX_VALUE lets the expanded view take the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        SearchViewHelper.setup(searchView);

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Returning false lets the SearchView do its own clearing and collapsing after the
                // fragment leaves search mode.
                dialogFragment.exitSearchMode();

                return false;
            }
        });

        // Only onQueryTextSubmit forwards the query to the fragment; onQueryTextChange ignores its text.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView's default submit action run after the query
                // is handed over.
                dialogFragment.setSearchQuery(query);

                return false;
            }
        });

        return true;
    }

    @Override
    public void onDestroy() {
        // Removes the global layout listener only if one was set, before the base teardown.
        if (layoutListener != null) {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads only when the configured background differs from the one last loaded, for
        // example when the per-conversation setting changed while paused; the fragment then
        // refreshes its adapters.
        String url = getBackgroundUrl();
        if (!TextUtils.equals(url, currentBackgroundUrl)) {
            loadBackground(url);
            if (dialogFragment != null) {
                dialogFragment.refreshAdapters();
            }
        }

        // Removes the notification whose id is profileId while this chat is on screen.
        notificationManager.cancel(profileId);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Types 2 and 3 are not bound and get no live updates; isBound takes bindService's result
        // at once, before the connection callback runs.
        if (dialogType != 3 && dialogType != 2) {
            isBound = bindService(new Intent(this, LongPollService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Tells FcmService which peer is on screen; onStop resets it to 0.
        FcmService.setActivePeerId(profileId);
    }

    @Override
    public void onStop() {
        super.onStop();
        // isBound becomes true once the bind request succeeds. Message 2 with the same
        // replyMessenger is sent before unbinding.
        if (isBound) {
            // Message 2 is skipped when the connection never arrived or was lost, but the service
            // is still unbound.
            if (serviceMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                }
            }
            unbindService(serviceConnection);
            isBound = false;
        }

        FcmService.setActivePeerId(0);
    }

    @Override
    public void onConfirm(int cause, Object extra) {
        // Only these causes reach the fragment, and only when it exists; unlike cause 14 in
        // onCancel2, they are not also passed to the base class.
        switch (cause) {
            case 10:
            case 1006:
            case 1101:
            case 5632:
            case 10066329:
            case 12:
            case 13:
            case 14:
            case 15:
                if (dialogFragment != null) {
                    dialogFragment.onConfirm(cause, extra);
                }
                break;
            default:
                super.onConfirm(cause, extra);
        }
    }

}
