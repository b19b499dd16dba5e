/*
 * Shows a paged list of app catalog entries, fetched with the sort key and genre currently chosen
 * in the hosting AppsActivity, 40 entries per request. showResult unwraps a catalog response from
 * this fragment's own requests into its item array before handing it to the base class.
 * convertData drops entries of genre 5 or 25 while counting every received entry in catalogOffset.
 * The main request resets that counter and the more request uses it as the next offset, so paging
 * stays aligned with the server even when entries are filtered out.
 */
package app.ui.fragment;

import android.os.Bundle;

import adapter.BaseListAdapter;
import app.newsfeed.CatalogPresenter;
import app.newsfeed.CatalogView;
import api.ApiRequests;
import api.IntentFactory;
import net.ApiRequest;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.AppsActivity;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;
import com.vk.sdk.api.model.VKApiCatalog;
import com.vk.sdk.api.model.VKApiGetCatalogResponse;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VKCatalogArray;

import java.util.ArrayList;

public class CatalogFragment extends RecyclerListFragment<VKCatalogArray> implements CatalogView {
	/**
	 * Number of catalog entries received since the last main request, filtered ones included; it
	 * is the offset sent with the next page request.
	 */
	private int catalogOffset;

	public static CatalogFragment newInstance() {
		CatalogFragment fragment = new CatalogFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onMoreDataLoaded(Object moreData) {
		((CatalogPresenter) adapter).addItems((ArrayList<VKApiCatalog>) moreData);
	}

	@Override
	protected BaseListAdapter createAdapter() {
		// The presenter doubles as the list adapter; onDataLoaded and onMoreDataLoaded cast
		// adapter back to CatalogPresenter, so this must keep returning one.
		return new CatalogPresenter(getActivity(), this);
	}

	@Override
	public void onAppClick(VKApiCatalog item) {
		IntentFactory.openCatalogApp(getActivity(), item.getPlatform_id());
	}

	@Override
	protected boolean isToolbarShownOnCreate() {
		return false;
	}

	@Override
	protected boolean shouldShowContentOnEmpty() {
		return true;
	}

	@Override
	protected String getEmptyMessage() {
		return TheApp.getInstance().getString(R.string.label_analyzer_no_data);
	}

	@Override
	public void onPlaybackStarted() {
	}

	@Override
	protected void onDataLoaded(Object data) {
		ArrayList<VKApiCatalog> dataArray = (ArrayList<VKApiCatalog>) data;
		((CatalogPresenter) adapter).replaceItems(dataArray);
	}

	@Override
	public String getMainRequestTag(boolean useCachedIds) {
		// Returns null while detached; any other host activity type throws ClassCastException on
		// this cast.
		AppsActivity activity = (AppsActivity) getActivity();
		if (activity == null) {
			return null;
		}

		// A fresh first page restarts counting, so the next more request starts right after this
		// page.
		catalogOffset = 0;
		return ApiRequests.getAppsCatalog(activity.getSelectedSortKey(), activity.getSelectedGenreId(), 0, 40, commandReceiver);
	}

	@Override
	public String getMoreRequestTag() {
		AppsActivity activity = (AppsActivity) getActivity();
		if (activity == null) {
			return null;
		}

		// The next page starts after the last item the server returned, counting filtered ones.
		return ApiRequests.getAppsCatalog(activity.getSelectedSortKey(), activity.getSelectedGenreId(),
				catalogOffset, 40, commandReceiver);
	}

	@Override
	protected ArrayList<VKApiVideo> getItems2() {
		return null;
	}

	@Override
	protected ArrayList<?> convertData(VKCatalogArray data) {
		// A null array yields null and leaves catalogOffset unchanged.
		if (data == null) {
			return null;
		}

		ArrayList<VKApiCatalog> list = new ArrayList<>();

		for (VKApiCatalog catalog : data) {
			catalogOffset++;
			// Example: a page of 40 entries with 3 of genre 5 yields 37 list items but advances
			// catalogOffset by 40, so the next request asks for offset 40.
			if (catalog.getGenre_id() != 5 && catalog.getGenre_id() != 25) {
				list.add(catalog);
			}
		}

		return list;
	}

	@Override
	public void onRequestFailed(String tag, ExceptionWithErrorCode ex, ApiRequest<?> task) {
		super.onRequestFailed(tag, ex, task);

		hideProgressDialog();
	}

	@Override
	public void showResult(String tag, Object result) {
		Object converted = result;
		// Only results whose tag matches the main or more request and that arrive as
		// VKApiGetCatalogResponse are unwrapped; every other result passes through unchanged.
		if ((StringUtils.areEqual(mainRequestTag, tag) || StringUtils.areEqual(moreRequestTag, tag))
				&& result instanceof VKApiGetCatalogResponse) {
			converted = ((VKApiGetCatalogResponse) result).getItems();
		}

		super.showResult(tag, converted);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
}
