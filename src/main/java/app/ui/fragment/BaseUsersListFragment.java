package app.ui.fragment;

import android.os.Bundle;

import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKUsersArray;

import java.util.ArrayList;
import java.util.List;

import app.newsfeed.BaseAdapter2;
import app.newsfeed.FriendsAdapter;
import handlers.UserClickHandler;

/**
 * A list of users paged from the network by the page requests a subclass builds; a tapped user
 * goes to the host screen when it is a UserClickHandler.Listener. "arg.friends_only" limits the
 * list to the user's friends.
 */
public abstract class BaseUsersListFragment extends RecyclerListFragment<VKUsersArray> {
    protected boolean friendsOnly;

    /** The tag of the first page's request. */
    public abstract String buildFirstPageUrl(boolean notify);

    /** The tag of the request of the page after the rows shown. */
    public abstract String buildNextPageUrl();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        friendsOnly = getArguments() != null && getArguments().getBoolean("arg.friends_only");
    }

    @Override
    protected BaseAdapter2 createAdapter() {
        return new FriendsAdapter(getActivity(), new FriendsAdapter.UserSelectionListener() {
            @Override
            public void onProfileOpen(VKApiUserFull user) {
                if (getActivity() instanceof UserClickHandler.Listener) {
                    ((UserClickHandler.Listener) getActivity()).onUserClick(user);
                }
            }
        }, true, getStatusColor());
    }

    @Override
    protected String getMainRequestTag(boolean inBackground) {
        return buildFirstPageUrl(inBackground);
    }

    @Override
    protected String getMoreRequestTag() {
        return buildNextPageUrl();
    }

    @Override
    protected List<?> getItems2() {
        return null;
    }

    @Override
    protected ArrayList<VKApiUserFull> convertData(VKUsersArray data) {
        return data != null ? new ArrayList<>(data) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onDataLoaded(Object data) {
        ((FriendsAdapter) adapter).setItems((ArrayList<VKApiUserFull>) data);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onMoreDataLoaded(Object data) {
        ((FriendsAdapter) adapter).appendItems((ArrayList<VKApiUserFull>) data);
    }

    @Override
    public void onPlaybackStarted() {
    }
}
