/*
 * Shows a paged list of users for the list type in "args.type", which ranges over the values 0 to
 * 9. getMainRequestTag and getMoreRequestTag build the matching request through buildRequest.
 * convertData drops users with an empty last name and counts what it drops. onDataLoaded and
 * onMoreDataLoaded fill the adapter. For some types, tapping a user sends a request that undoes
 * the relation, and showResult then removes the row and reports the new count to the host.
 * listType is read in onCreate, and the other arguments in onActivityCreated.
 */
package app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKUsersArray;

import java.util.ArrayList;
import java.util.Iterator;

import api.ApiRequests;
import api.IntentFactory;
import app.community.MembersListCallbacks;
import app.newsfeed.BaseAdapter2;
import app.newsfeed.FriendsAdapter;
import net.ApiRequest;

public class UserListFragment extends RecyclerListFragment<VKUsersArray> {

    private int listType;
    private int ownerId;
    private int itemId;
    private String objectType;
    /**
     * Count sent to the host: the server total minus skipped users, and after a removal, the
     * adapter's item count.
     */
    private int totalCount2;
    /**
     * Number of users dropped by convertData across loaded pages. It is added to the next page
     * offset and reset to 0 by getMainRequestTag.
     */
    private int skippedCount;

    /**
     * Tag of the last undo request, matched in showResult.
     */
    private String requestTag;

    private FriendsAdapter.UserSelectionListener listener = new FriendsAdapter.UserSelectionListener() {
        @Override
        public void onPositionChanged(int position) {
            // do nothing
        }

        // Only types 4, 5, 6, 7 and 9 send a request. Type 6 passes the negated id with false,
        // while type 5 passes the id as is with true. Any other type returns without showing the
        // loading state.
        @Override
        public void onUserSelected(final VKApiUserFull user) {
            switch (listType) {
                case 4:
                    requestTag = ApiRequests.unbanUser(user.id, commandReceiver);
                    break;

                case 5:
                    requestTag = ApiRequests.unhideSource(user.id, true, commandReceiver);
                    break;

                case 6:
                    requestTag = ApiRequests.unhideSource(-user.id, false, commandReceiver);
                    break;

                case 7:
                    requestTag = ApiRequests.removeFaveUser(user.id, commandReceiver);
                    break;

                case 9:
                    requestTag = ApiRequests.unblockUser(user.id, commandReceiver);
                    break;

                default:
                    return;
            }
            showLoading();
        }

        @Override
        public void onProfileOpen(VKApiUserFull user) {
            // A community's members screen opens the member itself (its admin may ban there).
            if (getActivity() instanceof MembersListCallbacks) {
                ((MembersListCallbacks) getActivity()).openUser(user);
                return;
            }
            Intent intent = IntentFactory.getProfileIntent(user);
            startActivity(intent);
        }

        @Override
        public void onSelectionCleared() {
        }
    };

    public static UserListFragment newInstance(int type, int ownerId) {
        UserListFragment fragment = new UserListFragment();
        Bundle args = new Bundle();
        args.putInt("args.type", type);
        args.putInt("args.owner_id", ownerId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The other factory leaves the object type null and the item id 0. Only the like-based types
     * and story viewers read these two values.
     */
    public static UserListFragment newInstance(int type, String objectType, int ownerId, int itemId) {
        UserListFragment fragment = new UserListFragment();
        Bundle args = new Bundle();
        args.putInt("args.type", type);
        args.putString("args.object_type", objectType);
        args.putInt("args.owner_id", ownerId);
        args.putInt("args.item_id", itemId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * ItemListener is checked first. Types 0, 1 and 2 report removed, added and updated; for an
     * ItemEventListener host, types 5 and 6 report leave and open. Every other combination sends
     * nothing.
     */
    private void notifyParentCountChanged() {
        FragmentActivity p = getActivity();
        if (p != null) {
            if (p instanceof ItemListener) {
                if (listType == 0) {
                    ((ItemListener) p).onItemRemoved(totalCount2);
                } else if (listType == 1) {
                    ((ItemListener) p).onItemAdded(totalCount2);
                } else if (listType == 2) {
                    ((ItemListener) p).onItemUpdated(totalCount2);
                }
            } else if (p instanceof ItemEventListener) {
                if (listType == 5) {
                    ((ItemEventListener) p).onItemLeave(totalCount2);
                } else if (listType == 6) {
                    ((ItemEventListener) p).onItemOpen(totalCount2);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listType = getArguments().getInt("args.type");
    }

    @Override
    protected void onMoreDataLoaded(Object result) {
        ((FriendsAdapter) adapter).appendItems((ArrayList<VKApiUserFull>) result);
    }

    @Override
    protected BaseAdapter2 createAdapter() {
        // Actions are hidden for types 3, 4, 8 and 9.
        boolean showActions = (listType != 3
                && listType != 4
                && listType != 8
                && listType != 9);
        // The last argument is 1 for types 4 to 9 except 8, and 0 for the rest; for example, type
        // 5 gives 1 and type 8 gives 0.
        return new FriendsAdapter(getActivity(),
                listener,
                true,
                showActions,
                getWindowColor(),
                listType >= 4
                        && listType != 8 ? 1 : 0);
    }

    @Override
    public void onPlaybackStarted() {
    }

    @Override
    protected String getEmptyMessage() {
        switch (listType) {
            case 0:
                return TheApp.getAppContext().getString(R.string.label_empty_no_likes);

            case 1:
                return TheApp.getAppContext().getString(R.string.label_empty_no_reposts);

            case 2:
                return TheApp.getAppContext().getString(R.string.label_empty_no_friends);

            case 3:
                return TheApp.getAppContext().getString(R.string.label_empty_no_followers);

            case 4:
            case 9:
                return TheApp.getAppContext().getString(R.string.label_empty_no_banned_users);

            case 5:
                return TheApp.getAppContext().getString(R.string.label_empty_no_hidden_users);

            case 6:
                return TheApp.getAppContext().getString(R.string.label_empty_no_hidden_communities);

            case 7:
                return TheApp.getAppContext().getString(R.string.label_empty_no_fav);

            case 8:
                return TheApp.getAppContext().getString(R.string.label_empty_story_viewers);
        }

        return super.getEmptyMessage();
    }

    @Override
    protected boolean isToolbarShownOnCreate() {
        return true;
    }

    @Override
    protected void onDataLoaded(Object result) {
        ((FriendsAdapter) adapter).setItems((ArrayList<VKApiUserFull>) result);
        notifyParentCountChanged();
    }

    /**
     * A full reload starts at offset 0, so the skip count from earlier pages is reset first.
     */
    @Override
    public String getMainRequestTag(boolean refreshing) {
        skippedCount = 0;
        return buildRequest(0);
    }

    @Override
    protected ArrayList<VKApiUserFull> getItems2() {
        return null;
    }

    @Override
    public String getMoreRequestTag() {
        if (listType == 5
                || listType == 6) {
            // no pagination there
            return null;
        }

        // The offset is the number of rows already shown plus the rows skipped in convertData.
        // With 30 rows loaded and none skipped, the next page starts at offset 30.
        return buildRequest(adapter.getItemCount() + skippedCount);
    }

    /**
     * Each page holds 30 users. Types 0, 1 and 2 all use getLikes and differ only in their two
     * boolean flags. Types 5 and 6 take no offset. An unknown type returns null.
     */
    private String buildRequest(int offset) {
        switch (listType) {
            case 0:
                return ApiRequests.getLikes(objectType, ownerId, itemId, false, false, offset, 30, commandReceiver);

            case 1:
                return ApiRequests.getLikes(objectType, ownerId, itemId, true, false, offset, 30, commandReceiver);

            case 2:
                return ApiRequests.getLikes(objectType, ownerId, itemId, false, true, offset, 30, commandReceiver);

            case 3:
                return ApiRequests.getFollowers(ownerId, offset, 30, commandReceiver);

            case 4:
                return ApiRequests.getBannedUsers(offset, 30, commandReceiver);

            case 5:
                return ApiRequests.getHiddenSources(true, commandReceiver);

            case 6:
                return ApiRequests.getHiddenSources(false, commandReceiver);

            case 7:
                return ApiRequests.getFaveUsers(offset, 30, commandReceiver);

            case 8:
                return ApiRequests.getStoryViewers(itemId, ownerId, offset, 30, commandReceiver);

            case 9:
                return ApiRequests.getBlockedUsers(offset, 30, commandReceiver);
        }

        return null;
    }

    /**
     * Returns null for a null result. For example, a server count of 100 with 3 users on the page
     * lacking a last name gives a totalCount2 of 97, adds 3 to skippedCount, and returns the
     * remaining users.
     */
    @Override
    protected ArrayList<VKApiUserFull> convertData(VKUsersArray result) {
        if (result == null) {
            return null;
        }

        totalCount2 = result.getCount();
        ArrayList<VKApiUserFull> items = new ArrayList<>();
        for (Iterator<VKApiUserFull> i = result.iterator(); i.hasNext(); ) {
            VKApiUserFull user = i.next();
            // skip users with an empty last name
            if (TextUtils.isEmpty(user.last_name)) {
                totalCount2--;
                skippedCount++;
            } else {
                items.add(user);
            }
        }
        return items;
    }

    @Override
    public void onRequestFailed(String reqType, ExceptionWithErrorCode ex, ApiRequest<?> req) {
        hideProgressDialog();
        super.onRequestFailed(reqType, ex, req);
    }

    /**
     * Applies only to the undo request. The result is the id of the removed user, and the removal
     * is posted to loadingView's message queue. The count is then taken from the adapter, and the
     * empty text and host count are refreshed. Any other result goes to the parent class.
     */
    @Override
    public void showResult(String reqType, final Object result) {
        if (StringUtils.areEqual(requestTag, reqType)) {
            hideProgressDialog();
            final int id = (int) result;
            loadingView.post(new Runnable() {
                @Override
                public void run() {
                    ((FriendsAdapter) adapter).removeItem(id);
                    totalCount2 = adapter.getItemCount();
                    updateEmptyText();
                    notifyParentCountChanged();
                }
            });
            return;
        }

        super.showResult(reqType, result);
    }

    /**
     * These arguments are read here rather than in onCreate, so buildRequest must not run before
     * this point.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        objectType = getArguments().getString("args.object_type");
        ownerId = getArguments().getInt("args.owner_id");
        itemId = getArguments().getInt("args.item_id");
    }
}
