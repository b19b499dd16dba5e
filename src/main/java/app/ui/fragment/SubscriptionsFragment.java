/*
 * Shows the communities and users that one user is subscribed to, as a single list in a
 * CommunityAdapter. getMainRequestTag starts the subscriptions request for userId. convertData
 * turns a VKSubscriptions response into CommunityHolder rows, and onDataLoaded hands such a list
 * to the adapter. There is no paging: no request is made for more data and onMoreDataLoaded
 * ignores its input. Row clicks are passed on to the hosting activity when it implements
 * CommunityAdapter.Callback.
 */
package app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.adapter.CommunityAdapter;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiCommunity;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKSubscriptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.newsfeed.BaseAdapter2;
import api.ApiRequests;
import net.ApiRequest;

public class SubscriptionsFragment extends RecyclerListFragment<VKSubscriptions> implements CommunityAdapter.Callback {

    private int userId;
    /**
     * Weak, so the fragment does not keep its activity alive; it stays null when the activity is
     * not a Callback.
     */
    private WeakReference<CommunityAdapter.Callback> listener;

    /**
     * The user id travels in the arguments bundle under "arg.user_id" and is read back in
     * onActivityCreated.
     */
    public static SubscriptionsFragment newInstance(int userId) {
        SubscriptionsFragment fragment = new SubscriptionsFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("arg.user_id", userId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected BaseAdapter2 createAdapter() {
        return new CommunityAdapter(getActivity(), this, false);
    }

    @Override
    protected String getEmptyMessage() {
        return TheApp.getContext().getString(R.string.label_no_groups);
    }

    @Override
    public void onCommunityClick(CommunityAdapter.CommunityHolder holder) {
        // Drops the click when no callback activity is attached or the weak reference has been
        // cleared.
        CommunityAdapter.Callback li = listener != null ? listener.get() : null;
        if (li != null) {
            li.onCommunityClick(holder);
        }
    }

    @Override
    public void onCommunityLongClick(CommunityAdapter.CommunityHolder holder) {
    }

    @Override
    public void onPlaybackStarted() {

    }

    @Override
    protected boolean isToolbarShownOnCreate() {
        return true;
    }

    @Override
    protected boolean shouldShowContentOnEmpty() {
        return true;
    }

    @Override
    protected void onDataLoaded(Object data) {
        // Unchecked cast: the data must be the holder list that convertData produces, not the raw
        // response.
        ArrayList<CommunityAdapter.CommunityHolder> items = (ArrayList<CommunityAdapter.CommunityHolder>) data;
        ((CommunityAdapter) adapter).setItems(items);
    }

    @Override
    protected void onMoreDataLoaded(Object data) {
    }

    @Override
    protected ArrayList<VKApiCommunity> getItems2() {
        return null;
    }

    @Override
    protected ArrayList<CommunityAdapter.CommunityHolder> convertData(VKSubscriptions subscriptions) {
        // A missing response yields null rather than an empty list.
        if (subscriptions == null) {
            return null;
        }

        ArrayList<CommunityAdapter.CommunityHolder> holders = new ArrayList<CommunityAdapter.CommunityHolder>();

        // Groups are added before users, so 2 groups and 3 users give 5 rows, with the groups at
        // positions 0 and 1.
        for (VKApiCommunityFull c : subscriptions.groups) {
            holders.add(new CommunityAdapter.CommunityHolder(c));
        }

        for (VKApiUserFull u : subscriptions.users) {
            holders.add(new CommunityAdapter.CommunityHolder(u));
        }

        return holders;
    }

    @Override
    public String getMainRequestTag(boolean reset) {
        // Until onActivityCreated has run, userId is still 0 and would be the id sent.
        return ApiRequests.getSubscriptions(userId, commandReceiver);
    }

    @Override
    protected String getMoreRequestTag() {
        // Null means there is no request for further pages.
        return null;
    }

    @Override
    public void onRequestFailed(String requestKey, ExceptionWithErrorCode e, ApiRequest<?> request) {
        super.onRequestFailed(requestKey, e, request);
        // The base handling runs first, then any progress dialog is dismissed.
        hideProgressDialog();
    }

    @Override
    public void showResult(String requestKey, Object result) {
        super.showResult(requestKey, result);
        hideProgressDialog();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The id is only filled in here, not in newInstance or onAttach.
        userId = getArguments().getInt("arg.user_id");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Any other host activity leaves listener null, and clicks are then ignored.
        if (activity instanceof CommunityAdapter.Callback) {
            listener = new WeakReference<CommunityAdapter.Callback>((CommunityAdapter.Callback) activity);
        }
    }

}
