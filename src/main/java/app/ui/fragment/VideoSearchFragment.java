/*
 * Runs a video search with optional filters and shows results page by page. The query, the three
 * spinner positions mapped through the parallel filter arrays, and the three checkboxes become a
 * requestVideoSearch call. getMainRequestTag asks for the first 20 items, and getMoreRequestTag
 * for the next 20 from the adapter's offset. showResult appends each page, advances that offset
 * and records the total. Tapping play on a video that cannot be played asks for it by id, and that
 * reply is routed by pendingRequestId to handleVideoResponse.
 */
package app.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.view.ArrowDrawable;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKVideoArray;

import java.util.ArrayList;
import java.util.List;

import api.ApiRequests;
import api.IntentFactory;
import app.newsfeed.BaseAdapter2;
import app.newsfeed.VideoAdapter;
import app.newsfeed.VideoClickListener;
import net.ApiRequest;

public class VideoSearchFragment extends BaseListFragment<VKVideoArray> {

    /**
     * Indexed by lengthSpinner's position, so its order must match the entries of
     * R.array.video_length; position 0 sends an empty string.
     */
    private static final String[] lengthFilters = { "", "long", "short", "vimeo", "youtube" };
    /**
     * Indexed by dateSpinner's position and must stay in the same order as R.array.video_date.
     */
    private static final String[] dateFilters = { "", "3600", "86400", "604800", "2592000", "31536000" };
    /**
     * Indexed by sortSpinner's position: position 0 sends "2", position 1 "0" and position 2 "1".
     */
    private static final String[] sortFilters = { "2", "0", "1" };

    private AppCompatTextView extendedSearchButton;
    private View extendedSearchLayout;
    private View extendedSearchOption;

    private Spinner lengthSpinner;
    private Spinner dateSpinner;
    private Spinner sortSpinner;

    private AppCompatCheckBox safeSearchCheckBox;
    private AppCompatCheckBox hdCheckBox;
    private AppCompatCheckBox ownCheckBox;

    /**
     * Set by searchByVideoId; showResult hands any other result with this id to
     * handleVideoResponse.
     */
    protected String pendingRequestId;

    private VideoClickListener videoClickListener = new VideoClickListener() {
        @Override
        public void onPlayClick(VKApiVideo v) {
            // A video that can be played is handled directly; otherwise it is fetched by id first.
            if (v.canBePlayed()) {
                handleVideo(v);
            } else {
                searchByVideoId(v);
            }
        }

        @Override
        public void onInfoClick(VKApiVideo v) {
            Intent intent = IntentFactory.createVideoIntent(v);
            startActivity(intent);
        }
    };

    public static VideoSearchFragment newInstance() {
        VideoSearchFragment f = new VideoSearchFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        extendedSearchButton = (AppCompatTextView) rootView.findViewById(R.id.btn_extended_search);
        extendedSearchLayout = rootView.findViewById(R.id.layout_extended_search);
        extendedSearchOption = rootView.findViewById(R.id.extended_search_option);
        // This fragment makes the extended-search toggle visible.
        extendedSearchOption.setVisibility(View.VISIBLE);
        extendedSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the filter panel, with the arrow icon pointing down when collapsed.
                // Collapsing refreshes the view, while expanding shows the keyboard.
                if (extendedSearchLayout.getVisibility() == View.VISIBLE) {
                    extendedSearchLayout.setVisibility(View.GONE);
                    extendedSearchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.arrow_list_down_svg, 0);
                    updateView();
                } else {
                    extendedSearchLayout.setVisibility(View.VISIBLE);
                    extendedSearchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_list_up_svg, 0);
                    showKeyboard();
                }
            }
        });

        lengthSpinner = (Spinner) rootView.findViewById(R.id.spinner_length);
        dateSpinner = (Spinner) rootView.findViewById(R.id.spinner_date);
        sortSpinner = (Spinner) rootView.findViewById(R.id.spinner_sort);

        Drawable d;
        safeSearchCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkbox_safe_search);
        // Each checkbox gets its own ArrowDrawable with bounds set by hand, which
        // setCompoundDrawables needs, unlike the WithIntrinsicBounds variant used on the button.
        d = new ArrowDrawable(getActivity());
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        safeSearchCheckBox.setCompoundDrawables(null, null, d, null);
        // Safe search starts checked, so by default the request's adult flag is 0.
        safeSearchCheckBox.setChecked(true);

        hdCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkbox_hd);
        d = new ArrowDrawable(getActivity());
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        hdCheckBox.setCompoundDrawables(null, null, d, null);

        ownCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkbox_own);
        d = new ArrowDrawable(getActivity());
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ownCheckBox.setCompoundDrawables(null, null, d, null);

        return rootView;
    }

    /**
     * While loading, an empty list shows the full-screen indicator and hides the empty text, and a
     * non-empty one shows the footer indicator. When done, the footer always hides, but the full
     * indicator only hides when no more-request is pending.
     */
    private void updateLoadingViews(boolean show) {
        if (show) {
            if (adapter.getItemCount() == 0) {
                if (emptyTextView != null) {
                    emptyTextView.setVisibility(View.GONE);
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            } else {
                if (loadingMoreView != null) {
                    loadingMoreView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (loadingView != null && moreRequestTag == null) {
                loadingView.setVisibility(View.GONE);
            }
            if (loadingMoreView != null) {
                loadingMoreView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onMoreDataLoaded(Object data) {
        ((VideoAdapter) adapter).setItems((ArrayList<VKApiVideo>) data);
    }

    @Override
    protected BaseAdapter2 createAdapter() {
        return new VideoAdapter(getActivity(), videoClickListener, false, false);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_search_video;
    }

    @Override
    protected void onDataLoaded(Object data) {
        ((VideoAdapter) adapter).appendItems((ArrayList<VKApiVideo>) data);
    }

    // The hd, adult and own filters are passed as 0/1 flags
    @Override
    public String getMainRequestTag(boolean fromDb) {
        // The main request always starts at offset 0 with 20 items. Safe search is inverted: a
        // checked box sends 0, an unchecked one 1. A spinner position past the end of its filter
        // array would throw ArrayIndexOutOfBoundsException.
        return ApiRequests.requestVideoSearch(getSearchQuery(),
                sortFilters[sortSpinner.getSelectedItemPosition()],
                lengthFilters[lengthSpinner.getSelectedItemPosition()],
                dateFilters[dateSpinner.getSelectedItemPosition()],
                hdCheckBox.isChecked() ? 1 : 0,
                !safeSearchCheckBox.isChecked() ? 1 : 0,
                ownCheckBox.isChecked() ? 1 : 0,
                0,
                20,
                commandReceiver);
    }

    @Override
    public String getMoreRequestTag() {
        // With an empty query there is no next page, and null is returned instead of a request id.
        if (TextUtils.isEmpty(getSearchQuery())) {
            return null;
        }

        // Identical to the main request except the offset, which showResult advances by each
        // page's size; after two pages of 20 it is 40.
        return ApiRequests.requestVideoSearch(getSearchQuery(),
                sortFilters[sortSpinner.getSelectedItemPosition()],
                lengthFilters[lengthSpinner.getSelectedItemPosition()],
                dateFilters[dateSpinner.getSelectedItemPosition()],
                hdCheckBox.isChecked() ? 1 : 0,
                !safeSearchCheckBox.isChecked() ? 1 : 0,
                ownCheckBox.isChecked() ? 1 : 0,
                ((VideoAdapter) adapter).getOffset(),
                20,
                commandReceiver);
    }

    @Override
    protected void clearSelection() {
        super.clearSelection();

        ((VideoAdapter) adapter).clear();
    }

    @Override
    protected boolean shouldShowEmptyDelayed() {
        return false;
    }

    @Override
    public void onRequestFailed(String requestId, ExceptionWithErrorCode exception, ApiRequest<?> req) {
        super.onRequestFailed(requestId, exception, req);
    }

    public void collapseExtendedSearch() {
        showKeyboard();
        // The keyboard is shown either way; the panel collapses only when isSearchRequired is
        // true.
        if (isSearchRequired()) {
            extendedSearchLayout.setVisibility(View.GONE);
            extendedSearchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_list_down_svg, 0);
        }
    }

    @Override
    protected ArrayList<VKApiVideo> getItems2() {
        return null;
    }

    @Override
    public void showResult(String requestId, Object data) {
        // Main and more results share this branch. moreRequestTag is cleared first so another page
        // can be requested and updateLoadingViews may hide the full indicator.
        if (TextUtils.equals(requestId, moreRequestTag) || TextUtils.equals(requestId, mainRequestTag)) {
            moreRequestTag = null;

            VKList<VKApiVideo> videos = (VKVideoArray) data;
            ArrayList<VKApiVideo> items = new ArrayList<>();
            int moreOffset = 0;
            int moreCount = 0;
            if (videos != null) {
                // moreOffset is how many videos arrived and moreCount the total getCount reports.
                // For 20 of 135, the offset moves from 0 to 20 and the total becomes 135. A null
                // reply leaves both at 0 and adds nothing.
                moreOffset = videos.size();
                moreCount = videos.getCount();
                items.addAll(videos);
            }

            if (items.size() > 0) {
                // One global-search label per received video is added to the list getSelectedItems
                // returns.
                List<String> types = getSelectedItems();
                String type = TheApp.getContext().getString(R.string.label_global_search);
                for (VKApiVideo item : items) {
                    types.add(type);
                }

                final VideoAdapter adapter = (VideoAdapter) this.adapter;
                adapter.appendItems(items);
                adapter.setOffset(adapter.getOffset() + moreOffset);
                adapter.setTotal(moreCount);
            }
            // Runs even for an empty page, so the empty text is updated for a search with no hits;
            // loading and loadingInProgress are then cleared.
            updateEmptyText();
            setLoading(false);

            loadingInProgress = false;
        } else {
            // Other ids count only when they match the pending by-id lookup; any other result is
            // ignored.
            if (StringUtils.areEqual(this.pendingRequestId, requestId)) {
                handleVideoResponse(data);
            }
        }
    }

    @Override
    protected ArrayList<VKApiVideo> convertData(VKVideoArray array) {
        // A null array gives null. Otherwise each video is copied with a parallel videos label,
        // and that label list is passed to setSelectedItems.
        if (array == null) {
            return null;
        }
        ArrayList<VKApiVideo> data = new ArrayList<>();
        ArrayList<String> types = new ArrayList<>();
        String type = TheApp.getContext().getString(R.string.label_videos);
        for (VKApiVideo item : array) {
            data.add(item);
            types.add(type);
        }

        setSelectedItems(types);

        return data;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Spinner adapters are set up here, after onCreateView found the spinners; their entry
        // order is what the filter arrays are indexed by.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.video_length, R.layout.spinner_simple_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lengthSpinner.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.video_date, R.layout.spinner_simple_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateSpinner.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.video_sort, R.layout.spinner_simple_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);
    }

    @Override
    protected void setLoading(final boolean loading) {
        // Calls before the view exists are dropped.
        if (loadingView == null) {
            return;
        }

        // Posted so the visibility changes run on the UI thread.
        loadingView.post(() -> updateLoadingViews(loading));
    }

    private void searchByVideoId(final VKApiVideo video) {
        final ArrayList<String> ids = new ArrayList<>(1);
        // A one-element id list is built, loading is shown, and the request id is kept so
        // showResult can route the reply.
        ids.add(video.getStringId());

        showLoading();
        pendingRequestId = ApiRequests.requestVideosById(ids, false, commandReceiver);
    }
}
