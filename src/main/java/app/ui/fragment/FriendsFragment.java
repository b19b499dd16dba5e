/*
 * Shows a friends list (the user's own friends, online friends or mutual friends) and handles a
 * click in one of four ways: open the profile, forward stored content, return the picked user, or
 * collect several users for a new chat. The factory methods pack every option into the arguments
 * bundle, and the lifecycle methods unpack it into fields. Both network results (convertData) and
 * database rows (getItems2) become a user list plus a section list that goes to sectionHeaders,
 * which reload rebuilds with the decoration. Chat creation runs from the done item through a name
 * dialog and onConfirm to showResult, and pendingRequest2 tells that reply apart from the main
 * request.
 */
package app.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.commands.GetFriendsStatusCommand;
import com.welvevik.vkfree.storage.manager.NewsStorage;
import com.welvevik.vkfree.ui.CreateChatActivity;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiMessage;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKUsersArray;

import d6.FriendsSorter;
import util.IoUtils;
import util.Logger;

import decoration.ListDecoration;
import decoration.ListDecorationBuilder;

import java.util.ArrayList;
import java.util.TreeSet;

import net.ApiRequest;

import api.ApiRequests;
import api.IntentFactory;

import org.json.JSONException;
import org.json.JSONObject;

import settings.AppSettings;

import app.newsfeed.BaseAdapter2;
import app.newsfeed.FriendsAdapter;
import app.newsfeed.ItemSelection;

import app.dialog.EditTextDialogFragment;

public class FriendsFragment extends RecyclerListFragment<VKUsersArray> {

    /**
     * List kind: 0 all friends, 1 online friends, 2 mutual friends. Any other value gives no rows
     * in convertData and no request in getMainRequestTag.
     */
    private int type;
    /**
     * Whose friends are listed. Null means the own list, and only that list gets the important
     * block and the database cache in getItems2.
     */
    private String userId;
    private boolean extraPadding;
    /**
     * Click mode: 0 opens the profile, 1 forwards the stored payload, 2 multi-selects users for a
     * new chat, 3 returns the user as the activity result.
     */
    private int action;

    private VKList<VKApiMessage> fwdMessages;
    private ArrayList<AuthorHolder> fwdAuthors;
    private VKAttachments attachments;
    /**
     * Sex filter applied to every row; -1 lets all users through.
     */
    private int sex;
    private String text;
    private ArrayList<Uri> photos;
    private Uri file;

    /**
     * Tag of the pending create-chat request, matched in showResult and onRequestFailed.
     */
    private String pendingRequest2;
    /**
     * Chat name the user typed, used by showResult and saved with the instance state.
     */
    private String chatTitle;
    /**
     * Set only in onCreateOptionsMenu, which runs only when action is 2, because only then is the
     * options menu requested.
     */
    private MenuItem doneItem;
    /**
     * Receives the section letters. It stays null until reload builds it for type 0, so the other
     * types publish no sections.
     */
    private ItemSelection sectionHeaders;
    private ListDecoration itemDecoration;

    /**
     * Handles clicks by action; a click with action 2 does nothing here.
     */
    private FriendsAdapter.UserSelectionListener listener = new FriendsAdapter.UserSelectionListener() {
        @Override
        public void onUserClicked(VKApiUserFull user) {
            if (action == 0) {
                Intent intent = IntentFactory.userIntent(user);
                startActivity(intent);
            } else if (action == 1) {
                // Forwarding passes every stored payload field to the chosen user's intent, then
                // closes the picker activity.
                Intent intent = IntentFactory.createForwardIntent(user, fwdMessages, fwdAuthors, attachments, text, photos, file);
                startActivity(intent);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            } else if (action == 3) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Both the id and the whole user object go into the result before the activity
                    // closes.
                    Intent intent = new Intent();
                    intent.putExtra("user_id", user.id);
                    intent.putExtra("user", user);
                    activity.setResult(FragmentActivity.RESULT_OK, intent);
                    activity.finish();
                }
            }
        }

        @Override
        public void onUserLongClicked(VKApiUserFull user) {
        }

        @Override
        public void onSelectionCountChanged(int counter) {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof CreateChatActivity) {
                ((CreateChatActivity) activity).setCounter(counter);
                if (doneItem != null) {
                    // A new chat needs at least two picked users. With action 2, one selection
                    // leaves done disabled and two enable it; in the other modes one selection is
                    // enough.
                    doneItem.setEnabled(counter > (action == 2 ? 1 : 0));
                }
            }
        }

        @Override
        public void onHeaderClicked() {
            Intent intent = IntentFactory.mainIntent();
            startActivity(intent);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    };

    /**
     * Plain list with extra padding and action 0, so a click opens the profile.
     */
    public static FriendsFragment newInstance9(int type, String userId) {
        return newInstanceWithPadding(type, userId, true, 0);
    }

    public static FriendsFragment newInstanceWithPadding(int type, String userId, boolean extraPadding, int action) {
        // Sex -1 turns off the filter, and the forward payload is all null.
        return newInstanceFull(type, userId, extraPadding, action, null, null, null, -1, null, null, null);
    }

    /**
     * Every key written here is read back in onCreate or onActivityCreated, so the names must match on both sides.
     */
    public static FriendsFragment newInstanceFull(int type, String userId, boolean extraPadding, int action,
                                                  VKList<VKApiMessage> fwdMessages, ArrayList<AuthorHolder> fwdAuthors,
                                                  VKAttachments attachments, int sex, String text, Uri fileUri, ArrayList<Uri> photoUri) {
        Logger.log("FriendsFragment newInstance()");
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        args.putInt("args.type", type);
        args.putString("args.user_id", userId);
        args.putBoolean("args.extra_padding", extraPadding);
        args.putInt("args.action", action);
        args.putParcelable("args.fwd_messages", fwdMessages);
        args.putSerializable("args.fwd_messages_authors", fwdAuthors);
        args.putParcelable("args.attachments", attachments);
        args.putInt("args.sex", sex);
        args.putString("args.text", text);
        args.putParcelableArrayList("args.photos", photoUri);
        args.putParcelable("args.file", fileUri);

        fragment.setArguments(args);
        return fragment;
    }

    public static FriendsFragment newForwardInstance(int type, String userId, boolean extraPadding,
                                                     int action, VKList<VKApiMessage> fwdMessages,
                                                     ArrayList<AuthorHolder> fwdAuthors,
                                                     VKAttachments attachments,
                                                     String text, Uri fileUri, ArrayList<Uri> photoUri) {
        // Same as newInstanceFull, with the sex filter off (-1).
        return newInstanceFull(type, userId, extraPadding, action, fwdMessages, fwdAuthors, attachments, -1, text, fileUri, photoUri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        action = getArguments().getInt("args.action");
        // Padding defaults to true when the key is absent.
        extraPadding = getArguments().getBoolean("args.extra_padding", true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The remaining arguments are read before super.onActivityCreated, so whatever that call
        // starts already sees type, userId, sex and the payload.
        type = getArguments().getInt("args.type");
        userId = getArguments().getString("args.user_id");

        fwdMessages = getArguments().getParcelable("args.fwd_messages");
        fwdAuthors = (ArrayList<AuthorHolder>) getArguments().getSerializable("args.fwd_messages_authors");
        attachments = getArguments().getParcelable("args.attachments");
        text = getArguments().getString("args.text");
        photos = getArguments().getParcelableArrayList("args.photos");
        file = getArguments().getParcelable("args.file");
        // Defaults to -1 when the key is absent, meaning no sex filter.
        sex = getArguments().getInt("args.sex", -1);

        super.onActivityCreated(savedInstanceState);

        if (type == 1) {
            setLoading(false);
            onPlaybackStopped();
        }

        // Only chat creation shows the done menu item.
        if (action == 2) {
            setHasOptionsMenu(true);
        }

    }

    @Override
    public void onPlaybackStarted() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done, menu);
        doneItem = menu.findItem(R.id.id_done);
        if (doneItem != null) {
            // The disabled state is added first. A StateListDrawable uses the first state that
            // matches, and the empty state set matches everything, so the empty set must come last
            // or the disabled icon would never show.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{-android.R.attr.state_enabled},
                    androidx.appcompat.content.res.AppCompatResources.getDrawable(TheApp.getContext(), R.drawable.ic_bar_check_30_svg));
            drawable.addState(new int[]{}, androidx.appcompat.content.res.AppCompatResources.getDrawable(TheApp.getContext(), R.drawable.ic_bar_check_svg));

            doneItem.setIcon(drawable);
        }

        if (adapter != null) {
            // Same threshold as onSelectionCountChanged: more than one selection for action 2,
            // more than zero otherwise.
            doneItem.setEnabled(((FriendsAdapter) adapter).getSelectedCount() > (action == 2 ? 1 : 0));
        } else {
            doneItem.setEnabled(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected boolean isToolbarShownOnCreate() {
        return true;
    }

    @Override
    protected boolean shouldShowContentOnEmpty() {
        // Only the three known list types show content when empty.
        return type == 0 || type == 1 || type == 2;
    }

    @Override
    protected void onMoreDataLoaded(Object data) {
        FriendsAdapter a = (FriendsAdapter) adapter;
        a.addItems((ArrayList<VKApiUserFull>) data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.id_done) {
            // The dialog id -10006 is how onConfirm recognises the chat name the user typed.
            DialogFragment dlg = EditTextDialogFragment.newInstance(-10006,
                    TheApp.getContext().getString(R.string.label_title_chat_name),
                    null,
                    TheApp.getContext().getString(R.string.label_chat_name_hint),
                    null, false);
            dlg.setCancelable(true);
            showDialog(dlg, "edit_dialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getEmptyMessage() {
        switch (type) {
            case 0:
                return TheApp.getContext().getString(R.string.label_no_friends);
            case 1:
                return TheApp.getContext().getString(R.string.label_no_friends_online);
            case 2:
                return TheApp.getContext().getString(R.string.label_no_friends_mutual);
            default:
                return super.getEmptyMessage();
        }
    }

    @Override
    protected BaseAdapter2 createAdapter() {
        // Sort mode passed to FriendsAdapter: 3 for chat creation, 2 for forwarding, 0 otherwise.
        int sort = 0;
        if (action == 2) {
            sort = 3;
        } else if (action == 1) {
            sort = 2;
        }
        return new FriendsAdapter(getActivity(), listener, extraPadding, true, getImageLoader(), sort);
    }

    @Override
    protected ArrayList<VKApiUserFull> convertData(VKUsersArray array) {
        // A null array yields null, not an empty list.
        if (array == null) {
            return null;
        }

        ArrayList<VKApiUserFull> users = new ArrayList<>();
        ArrayList<String> sections = new ArrayList<>();

        // Order setting 2 turns off both the important block and the sorting below.
        int filterType = AppSettings.getFriendsOrder();

        // Important block: the first five entries, in the order received and before sorting, are
        // copied as new objects flagged mIsSpecialId, so the same friends also appear later under
        // their letter without the flag. The sex filter can leave fewer than five, and a
        // JSONException skips only that entry.
        if (type == 0
                && userId == null
                && filterType != 2) {
            String important = TheApp.getContext().getString(R.string.label_friends_important);
            if (array.getCount() > 0) {
                for (int i = 0; i < 5 && i < array.getCount(); i++) {
                    try {
                        JSONObject user = ((VKApiUserFull) array.get(i)).fields;
                        if (user != null) {
                            VKApiUserFull u = new VKApiUserFull(user);
                            u.mIsSpecialId = true;
                            if (sex == -1 || sex == u.sex) {
                                users.add(u);
                                sections.add(important);
                            }
                        }
                    } catch (JSONException ignore) {
                        ignore.printStackTrace();
                    }
                }
            }
        }

        if (filterType != 2) {
            // Sorting runs only after the important block was taken, so that block keeps the
            // received order.
            FriendsSorter.sort(array);
        }

        String section;
        for (VKApiUserFull u : array) {
            section = FriendsSorter.getSectionName(u);
            // Users without a section name are left out of the list entirely.
            if (TextUtils.isEmpty(section)) {
                continue;
            }

            // Each kept user adds exactly one section entry, so sections stays the same length as
            // users and lined up with it. Type 1 also drops offline users, and any other type
            // drops everyone.
            if (type == 0 || type == 2) {
                if (sex == -1 || (sex == u.sex)) {
                    users.add(u);
                } else {
                    continue;
                }
            } else if (type == 1) {
                if (!u.online) {
                    continue;
                }
                if (sex == -1 || (sex == u.sex)) {
                    users.add(u);
                } else {
                    continue;
                }
            } else {
                continue;
            }
            // Only the first character of the section name becomes the header.
            sections.add(section.substring(0, 1));
        }

        if (sectionHeaders != null) {
            sectionHeaders.setSections(sections);
        }
        return users;
    }

    private int clampPreviewCount(int count) {
        if (type == 0 && userId == null && AppSettings.getFriendsOrder() != 2) {
            // This is the size of the important block in a list of count rows, where the first
            // five friends come twice. With 12 friends (17 rows) it returns 5, with 3 friends (6
            // rows) it returns 3, and outside the own full list it returns 0.
            return count < 10 ? count / 2 : 5;
        }
        return 0;
    }

    @Override
    protected void onBeforeAdapterSet(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The keys "items" and "chat_title" match the ones written in onSaveInstanceState.
            TreeSet<VKApiUserFull> users = (TreeSet<VKApiUserFull>) savedInstanceState.getSerializable("items");
            chatTitle = savedInstanceState.getString("chat_title");

            if (users != null) {
                FriendsAdapter a = (FriendsAdapter) adapter;
                // Restores the saved selection and shows its size in the activity's counter.
                a.setSelected(users);

                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof CreateChatActivity) {
                    ((CreateChatActivity) activity).setCounter(users.size());
                }
            }
        }
    }

    @Override
    protected void onDataLoaded(Object data) {
        FriendsAdapter a = (FriendsAdapter) adapter;
        a.setItems((ArrayList<VKApiUserFull>) data);

        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof IndexListener) {
            // The count is taken after setItems, so for type 0 it includes the duplicated
            // important rows, which clampPreviewCount subtracts: 17 rows give 17 - 5 = 12. Types 1
            // and 2 report the raw total, and other types report nothing.
            int total = adapter.getItemCount();
            switch (type) {
                case 0: {
                    ((IndexListener) activity).onCleared(total - clampPreviewCount(total));
                    break;
                }
                case 2: {
                    ((IndexListener) activity).onSelected(total);
                    break;
                }
                case 1: {
                    ((IndexListener) activity).onHidden(total);
                    break;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only chat creation has a selection and title to keep; onBeforeAdapterSet reads them
        // back.
        if (action == 2) {
            FriendsAdapter a = (FriendsAdapter) adapter;
            outState.putSerializable("items", a.getSelected());
            outState.putString("chat_title", chatTitle);
        }
    }

    @Override
    public void onConfirm(int id, Object value) {
        if (id == -10006) {
            String name = (String) value;
            // An empty name only shows the hint as a toast; no request is sent, and the user must
            // open the dialog again.
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(getActivity(), TheApp.getContext().getString(R.string.label_chat_name_hint), Toast.LENGTH_SHORT).show();
            } else {
                showLoading();
                FriendsAdapter a = (FriendsAdapter) adapter;
                TreeSet<VKApiUserFull> users = a.getSelected();
                // Kept so showResult can title the new chat and onSaveInstanceState can save it.
                chatTitle = name;
                pendingRequest2 = ApiRequests.createChat(name, users, commandReceiver);
            }
            return;
        }
        super.onConfirm(id, value);
    }

    @Override
    public String getMainRequestTag(boolean withCache) {
        // Stays null for unknown types.
        String requestTag = null;
        switch (type) {
            case 0:
                // Only the own list with cache allowed uses getMyFriends; a refresh without cache,
                // or another user's list, goes through getFriends.
                if (withCache && userId == null) {
                    requestTag = ApiRequests.getMyFriends(commandReceiver);
                } else {
                    requestTag = ApiRequests.getFriends(userId, commandReceiver);
                }
                break;

            case 1:
                // Without a user id the full own list is requested, and convertData keeps only the
                // online users.
                if (userId != null) {
                    requestTag = ApiRequests.getOnlineFriends(userId, commandReceiver);
                } else {
                    requestTag = ApiRequests.getFriends(userId, commandReceiver);
                }
                break;

            case 2:
                requestTag = ApiRequests.getMutualFriends(userId, commandReceiver);
                break;
        }

        return requestTag;
    }

    @Override
    public String getMoreRequestTag() {
        return null; // there is no more
    }

    @Override
    public void showResult(String requestTag, Object result) {
        // Chat created: the result is the new chat id. The chat opens with the forward payload and
        // the picker closes.
        if (TextUtils.equals(requestTag, pendingRequest2)) {
            hideProgressDialog();
            Integer chatId = (Integer) result;
            Intent intent = IntentFactory.chatIntent(chatId, chatTitle, null, true, fwdMessages, fwdAuthors, attachments, text, photos, file);
            startActivity(intent);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        } else if (TextUtils.equals(requestTag, mainRequestTag)
                && result instanceof GetFriendsStatusCommand.ParcelableFriendsMap) {
            // A friends-status map for the main request only updates statuses in the adapter and
            // re-reports the row count, then returns without calling super.showResult.
            GetFriendsStatusCommand.ParcelableFriendsMap friendsStatus = (GetFriendsStatusCommand.ParcelableFriendsMap) result;

            FriendsAdapter a = (FriendsAdapter) adapter;
            a.setFriendsStatus(friendsStatus);

            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof IndexListener) {
                int total = adapter.getItemCount();
                ((IndexListener) activity).onCleared(total - clampPreviewCount(total));
            }
            return;
        }
        super.showResult(requestTag, result);
    }

    @Override
    public void onRequestFailed(String requestTag, ExceptionWithErrorCode error, ApiRequest<?> r) {
        // Here only the chat request owns the progress dialog; every failure still goes on to
        // super.
        if (TextUtils.equals(requestTag, pendingRequest2)) {
            hideProgressDialog();
        }
        super.onRequestFailed(requestTag, error, r);
    }

    public ArrayList<VKApiUserFull> getSelectedUsers() {
        // Returns null before the adapter exists, while getSelectedCount gives 0 in that case.
        if (adapter == null) {
            return null;
        }
        return ((FriendsAdapter) adapter).getSelectedUsers();
    }

    public int getSelectedCount() {
        return adapter != null ? ((FriendsAdapter) adapter).getSelectedCount() : 0;
    }

    @Override
    protected ArrayList<VKApiUserFull> getItems2() {
        // Cached rows exist only for the own list, so another user's list returns null.
        if (userId != null) {
            return null;
        }

        ArrayList<VKApiUserFull> users = new ArrayList<>();
        ArrayList<String> sections = new ArrayList<>();

        // Forward mode starts sections with a blank entry, so sections holds one more entry than
        // users.
        if (action == 1) {
            sections.add("");
        }

        int filterType = AppSettings.getFriendsOrder();

        if (type == 0
                && userId == null
                && filterType != 2) {
            Cursor cursor = null;
            try {
                // The query already takes the sex filter, and the loop filters again. It stops
                // after five matching users: with the filter off and eight rows, it keeps the
                // first five.
                cursor = NewsStorage.queryImportantFriends(sex);
                if (cursor != null && cursor.moveToFirst()) {
                    Logger.logValue(128, "LoadCursorAsyncTask from database, count", cursor.getCount());

                    VKApiUserFull u;
                    String important = TheApp.getContext().getString(R.string.label_friends_important);
                    int count = 0;
                    do {
                        u = NewsStorage.readUser(cursor);
                        if (sex == -1 || (sex == u.sex)) {
                            u.mIsSpecialId = true;
                            users.add(u);
                            sections.add(important);

                            count++;
                            if (count >= 5) {
                                break;
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                // The cursor is closed even when the query threw an exception or returned null.
                IoUtils.closeQuietly(cursor);
            }
        }

        Cursor cursor = null;
        try {
            // Type 2 has no cached query, so its cursor stays null and this part adds nothing.
            switch (type) {
                case 0:
                    cursor = NewsStorage.queryFriends(sex);
                    break;
                case 1:
                    cursor = NewsStorage.queryOnlineFriends(sex);
                    break;
            }
            if (cursor != null && cursor.moveToFirst()) {
                ArrayList<VKApiUserFull> data = new ArrayList<>(cursor.getCount());
                do {
                    data.add(NewsStorage.readUser(cursor));
                } while (cursor.moveToNext());

                if (filterType != 2) {
                    // Rows are sorted only after all of them have been read, as in convertData.
                    FriendsSorter.sort(data);
                }

                String section;
                Logger.logValue(128, "LoadCursorAsyncTask from database, count", cursor.getCount());
                for (VKApiUserFull u : data) {
                    section = FriendsSorter.getSectionName(u);
                    if (TextUtils.isEmpty(section)) {
                        continue;
                    }
                    if (sex == -1 || (sex == u.sex)) {
                        users.add(u);
                        sections.add(section.substring(0, 1));
                    }
                }
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        if (sectionHeaders != null) {
            sectionHeaders.setSections(sections);
        }
        return users;
    }

    @Override
    public void reload() {
        // Only type 0 gets section headers. Order 2 removes the decoration; any other order
        // replaces the old decoration and holder with new ones, so later convertData or getItems2
        // calls fill the new holder.
        if (type == 0) {
            if (AppSettings.getFriendsOrder() != 2) {
                if (itemDecoration != null) {
                    // The old decoration is removed before the new one is added, so two header
                    // layers are never attached at once.
                    recyclerView.removeItemDecoration(itemDecoration);
                }
                sectionHeaders = new ItemSelection();
                itemDecoration = new ListDecorationBuilder()
                        .setAdapter(adapter)
                        .setRecyclerView(recyclerView)
                        .setSectionSource(sectionHeaders)
                        .build();
                recyclerView.addItemDecoration(itemDecoration);
            } else {
                recyclerView.removeItemDecoration(itemDecoration);
            }
        }
        // super.reload runs after the decoration swap.
        super.reload();
    }
}
