package community;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.vk.sdk.api.model.VKApiUserFull;

import api.ApiRequests;
import api.IntentFactory;
import app.newsfeed.BaseAdapter2;
import app.newsfeed.FriendsAdapter;
import app.ui.fragment.UserListFragment;
import newsfeed.UserListListener;

/**
 * The users a community banned (groups.getBanned), in the rows and with the empty text of the
 * user's own black list. A tap hands the user to a host that listens for it, else opens the
 * user's profile.
 */
public class BlackListFragment extends UserListFragment {

    public static BlackListFragment newInstance(int communityId) {
        BlackListFragment fragment = new BlackListFragment();
        Bundle args = new Bundle();
        args.putInt("args.type", 4);
        args.putInt("args.owner_id", communityId);
        fragment.setArguments(args);
        return fragment;
    }

    private String requestPage(int offset) {
        return ApiRequests.getCommunityBannedUsers(getArguments().getInt("args.owner_id"), offset, 30, commandReceiver);
    }

    @Override
    public String getMainRequestTag(boolean refreshing) {
        return requestPage(0);
    }

    @Override
    public String getMoreRequestTag() {
        return requestPage(adapter.getItemCount());
    }

    @Override
    protected BaseAdapter2 createAdapter() {
        return new FriendsAdapter(getActivity(), new FriendsAdapter.UserSelectionListener() {
            @Override
            public void onUserClicked(VKApiUserFull user) {
                FragmentActivity activity = getActivity();
                if (activity instanceof UserListListener.UserClickListener) {
                    ((UserListListener.UserClickListener) activity).onUserClicked(user);
                } else {
                    startActivity(IntentFactory.getProfileIntent(user));
                }
            }
        }, true, false, getWindowColor(), 1);
    }
}
