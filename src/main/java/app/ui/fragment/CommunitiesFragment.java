/*
 * Lists the user's communities in a paged recycler list and lets each one be left. Pages of 30 are
 * requested first from offset 0, then from the adapter's current item count. convertData turns
 * each result into a plain list, which goes to the adapter through setItems or addItems. A leave
 * action shows loading and stores its request tag. showResult matches that tag, then removes the
 * returned community's row on the UI thread and lowers totalCount; results with any other tag go
 * to the base class.
 */
package app.ui.fragment;

import android.os.Bundle;

import api.ApiRequests;
import api.IntentFactory;
import app.newsfeed.BaseAdapter2;
import app.newsfeed.CommunitiesAdapter;
import app.newsfeed.ListItemListener;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;
import com.vk.sdk.api.model.VKApiCommunityArray;
import com.vk.sdk.api.model.VKApiCommunityFull;
import net.ApiRequest;

import java.util.ArrayList;
import java.util.List;

public class CommunitiesFragment extends RecyclerListFragment<VKApiCommunityArray> implements ListItemListener {

    /**
     * Tag of the latest leave request; showResult compares incoming tags with it to tell leave
     * results apart from list loads.
     */
    private String communityRequestTag;
    private boolean showDelete = false;

    public static CommunitiesFragment newInstance() {
        CommunitiesFragment frg = new CommunitiesFragment();

        Bundle args = new Bundle();
        // newInstance always sets this flag to true, and onCreate reads it back from the
        // arguments, so the fragment expects its arguments to be set this way.
        args.putBoolean("arg.showDelete", true);
        frg.setArguments(args);
        return frg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showDelete = getArguments().getBoolean("arg.showDelete");
    }

    @Override
    protected void onMoreDataLoaded(Object data) {
        ((CommunitiesAdapter) adapter).addItems((List<VKApiCommunityFull>) data);
    }

    @Override
    protected BaseAdapter2 createAdapter() {
        // showDelete, read from the arguments in onCreate, is passed as the adapter's last flag.
        return new CommunitiesAdapter(getActivity(), this, true, true, showDelete);
    }

    @Override
    protected String getEmptyMessage() {
        return TheApp.getInstance().getString(R.string.label_no_communities);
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
    protected List<VKApiCommunityArray> getItems2() {
        return null;
    }

    @Override
    protected void onEmptyLoaded() {
        updateEmptyText();
    }

    @Override
    protected void onDataLoaded(Object data) {
        ((CommunitiesAdapter) adapter).setItems((List<VKApiCommunityFull>) data);
    }

    @Override
    public String getMainRequestTag(boolean refresh) {
        // The first page always starts at offset 0 with 30 items; the refresh flag does not change
        // the request.
        return ApiRequests.getCommunities(0, 30, commandReceiver);
    }

    @Override
    public String getMoreRequestTag() {
        // The next page starts at the number of rows already shown. For example, after two full
        // pages the adapter holds 60 items, so the request asks for 30 more from offset 60.
        return ApiRequests.getCommunities(adapter.getItemCount(), 30, commandReceiver);
    }

    @Override
    public void onCommunityClick(VKApiCommunityFull community) {
        // Community ids are negated for the profile intent, so community 42 opens profile -42.
        startActivity(IntentFactory.profileIntent(-community.id));
    }

    @Override
    protected ArrayList<VKApiCommunityFull> convertData(VKApiCommunityArray result) {
        // A null result stays null; otherwise every community in the array is copied into a new
        // ArrayList.
        if (result == null) {
            return null;
        }

        ArrayList<VKApiCommunityFull> data = new ArrayList<>();

        data.addAll(result);

        return data;
    }

    @Override
    public void onCommunityAction(VKApiCommunityFull community) {
        showLoading();
        // The community's own positive id is sent here; the leave result is then matched through
        // communityRequestTag.
        communityRequestTag = ApiRequests.leaveCommunity(community.id, commandReceiver);
    }

    @Override
    public void onRequestFailed(String tag, ExceptionWithErrorCode errorCode, ApiRequest<?> apiRequest) {
        hideProgressDialog();

        super.onRequestFailed(tag, errorCode, apiRequest);
    }

    private void removeCommunity(final int index) {
        // The removal is posted to loadingView's message queue, so the adapter change, the count
        // decrement and the empty-text update all run on the UI thread, in that order.
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                ((CommunitiesAdapter) adapter).remove(index);
                totalCount--;
                updateEmptyText();
            }
        });
    }

    @Override
    public void showResult(String tag, Object data) {
        // Only a result whose tag equals the stored leave tag is treated as a leave result; list
        // pages and everything else fall through to the base class.
        if (StringUtils.areEqual(communityRequestTag, tag)) {
            hideProgressDialog();

            // The leave result is the id of the community to remove.
            removeCommunity(((CommunitiesAdapter) adapter).indexOf((Integer) data));
        } else {
            super.showResult(tag, data);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
