/*
 * Shows a list in a RecyclerView that fills in two stages: local items first, then results of a
 * network request, with more pages fetched as the user nears the end. onActivityCreated builds the
 * adapter and calls reload, which runs a DataLoadTask on a single background thread. When that
 * task finishes, startLoad may ask the subclass for a request tag. showResult matches the tag and
 * feeds the result back through another DataLoadTask. refreshPending, loadingInProgress,
 * totalCount and the two request tags are shared between the callbacks and the task and steer
 * which branch runs.
 */
package app.ui.fragment;

import android.app.Activity;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.newsfeed.BaseAdapter2;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.BaseFabRefreshActivity;
import com.welvevik.vkfree.ui.BookmarkListFragment;
import com.welvevik.vkfree.ui.ThemeUtils;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;
import com.vk.sdk.api.model.VKList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ApiRequest;
import settings.AppSettings;
import util.DisplayUtils;
import util.Logger;

public abstract class RecyclerListFragment<T> extends BaseFragment implements BookmarkListFragment {

	/**
	 * Created in onActivityCreated; updateEmptyText, updateLoadingViews and the scroll listener
	 * dereference it without a null check.
	 */
	protected BaseAdapter2 adapter;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	/**
	 * Tag of the pending first-page request; showResult compares incoming tags against it and
	 * onRequestFailed clears it.
	 */
	protected String mainRequestTag;
	protected String moreRequestTag;
	/**
	 * False until startLoad runs; while false, a finished first-page task treats its items as
	 * local data and starts the network request.
	 */
	protected boolean refreshPending;
	protected TextView emptyTextView;
	protected View loadingView;
	protected View loadingMoreView;

	/**
	 * Compared with the settings revision in onResume. A change forces a full reload.
	 */
	private int lastRevision;

	protected boolean loadingInProgress = false;

	// means unknown 'totalCount' for now
	// it is used for infinity scroll feature - so we know when to stop loading
	protected int totalCount = -1;

	private Rect visibleRect = new Rect();

	/**
	 * One thread, so load tasks run one at a time in submission order; shut down in onDestroy.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	protected View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.trace(32);
		View view = inflater.inflate(getLayoutResId(), container, false);
		recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
		loadingView = view.findViewById(R.id.loading);
		emptyTextView = (TextView) view.findViewById(R.id.empty_text);
		loadingMoreView = view.findViewById(R.id.loading_more);

		rootView = view;

		return view;
	}

	protected void loadPage(int loadType, T data) {
		// loadType 0 replaces the list and 1 appends to it; a null data makes the task read
		// getItems2 instead of converting a result. Must not be called after onDestroy, because
		// the shut-down executor rejects new tasks.
		new DataLoadTask(loadType, data).executeOnExecutor(executor);
	}

	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter.destroy();
		}
		executor.shutdown();
		super.onDestroy();
	}

	protected String getEmptyMessage() {
		return null;
	}

	protected int getLayoutResId() {
		return R.layout.fragment_list;
	}

	protected RecyclerView.LayoutManager createLayoutManager(Activity activity) {
		return new LinearLayoutManager(activity);
	}

	/**
	 * @param skipMargin
	 *            true, if list has the header over it, false otherwise
	 */
	protected void applyListPadding(boolean skipMargin) {
		// For example, with skipMargin true, the top padding is 6 dp plus the status bar height
		// plus 48 dp, while the sides and bottom stay at 6 dp.
		int leftRightPadding = DisplayUtils.dpToPx(6);
		int paddingTop = leftRightPadding;
		if (skipMargin) {
			paddingTop += DisplayUtils.getStatusBarHeight(getActivity()) + DisplayUtils.dpToPx(48);
		}
		recyclerView.setBackgroundResource(ThemeUtils.resolveAttrResourceId(getActivity(), R.attr.themeBackground));
		recyclerView.setPadding(leftRightPadding, paddingTop, leftRightPadding, leftRightPadding);
		// Turning off clipping lets items scroll through the padded area instead of being cut at
		// its edge.
		recyclerView.setClipToPadding(false);
	}

	protected boolean isToolbarShownOnCreate() {
		return true;
	}

	protected abstract List<?> getItems2();

	@Override
	public void onPause() {
		super.onPause();

		if (adapter != null) {
			adapter.pause();
		}
	}

	protected void onEmptyLoaded() {
	}

	@Override
	public void onResume() {
		super.onResume();

		int currentRev = AppSettings.getRevision();
		if (currentRev != lastRevision) {
			lastRevision = currentRev;
			// Goes back through the local-first cycle, so the list is rebuilt under the new
			// settings.
			reload();
		}

		if (adapter != null) {
			adapter.resume();
		}
	}

	protected void reload() {
		loadPage(0, null);
	}

	protected boolean shouldShowContentOnEmpty() {
		return true;
	}

	@Override
	public void onPlaybackStopped() {
		if (adapter == null) {
			// refresh came too early
			return;
		}
		// Skips the local stage and asks straight for a fresh request, passing false as the
		// background flag.
		startLoad(false);
	}

	/**
	 * loadingInProgress is cleared in DataLoadTask.onPostExecute or when the load-more request
	 * fails. Repeated scroll callbacks therefore start at most one load-more until a result is
	 * posted.
	 */
	protected synchronized void loadMore() {
		if (!loadingInProgress) {
			setLoading(true);
			loadingInProgress = true;
			moreRequestTag = getMoreRequestTag();
			if (moreRequestTag == null) {
				setLoading(false);
			}
		}
	}

	/**
	 * Marks the network stage as started, so the next type-0 task result is shown as final data
	 * rather than starting another request.
	 */
	private void startLoad(boolean useCache) {
		refreshPending = true;
		mainRequestTag = getMainRequestTag(useCache);
	}

	protected abstract void onMoreDataLoaded(Object moreData);

	protected abstract BaseAdapter2 createAdapter();

	protected abstract ArrayList<?> convertData(T data);

	protected abstract void onDataLoaded(Object data);

	protected abstract String getMainRequestTag(boolean inBackground);

	protected abstract String getMoreRequestTag();

	/**
	 * Does its conversion in doInBackground and applies the result to the adapter in onPostExecute
	 * on the UI thread.
	 */
	protected class DataLoadTask extends AsyncTask<Void, Void, Void> {
		private int loadType;

		private T requestParam;

		private List<?> items;

		public DataLoadTask(int loadType, T param) {
			this.requestParam = param;
			this.loadType = loadType;
			setLoading(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (requestParam != null) {
				if (requestParam instanceof VKList) {
					// Records the server's total, which the scroll listener uses to stop
					// requesting more pages.
					totalCount = ((VKList<?>) requestParam).getCount();
				}
				items = convertData(requestParam);
			} else {
				items = getItems2();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			loadingInProgress = false;
			boolean reload = false;
			// Only the first, local stage of a type-0 load takes this branch. For example, with 0
			// local items, reload is true, startLoad(false) runs when content is shown on empty,
			// onEmptyLoaded fires and nothing is displayed; with 12 items, startLoad(true) runs
			// and the items are shown below.
			if (!refreshPending && loadType == 0) {
				reload = items == null || items.size() == 0;
				if (shouldShowContentOnEmpty()) {
					startLoad(!reload);
				} else if (reload) {
					setLoading(false);
				}
				if (reload) {
					if (loadType == 0) {
						onEmptyLoaded();
					}
					return;
				}
			}

			// we must turn loading off only after data is loaded
			setLoading(false);

			if (items != null) {
				switch (loadType) {
				case 1:
					onMoreDataLoaded(items);
					break;
				case 0:
					onDataLoaded(items);
					break;
				}
			}

			updateEmptyText();
		}
	}

	/**
	 * Shows the subclass message when it gives one, otherwise the generic no-results label.
	 */
	protected void updateEmptyText() {
		// Requires a non-null adapter, so it may only run after onActivityCreated.
		if (adapter.getItemCount() == 0) {
			if (getEmptyMessage() != null) {
				emptyTextView.setText(getEmptyMessage());
			} else {
				emptyTextView.setText(R.string.label_no_results);
			}
			emptyTextView.setVisibility(View.VISIBLE);
		} else {
			emptyTextView.setVisibility(View.GONE);
		}
	}

	private void updateLoadingViews(boolean loading) {
		if (loading) {
			// The full-screen spinner is shown for an empty list and the footer spinner for a list
			// that already has rows.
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
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			if (loadingMoreView != null) {
				loadingMoreView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void setLoading(boolean load) {
		if (loadingView == null) {
			return;
		}

		// Posted to the view's queue, so updateLoadingViews runs on the UI thread even when
		// setLoading is called elsewhere.
		loadingView.post(() -> updateLoadingViews(load));
	}

	@Override
	public boolean isPlaying() {
		// Returns true when the list is scrolled away from the top or when the first child is
		// partly cut off at the top edge; false only for an empty list or one resting exactly at
		// the top.
		if (recyclerView.canScrollVertically(-1)) {
			return true;
		}
		if (recyclerView.getLayoutManager().getChildCount() == 0) {
			// no scroll up if list if empty!
			return false;
		}
		// check if first # of pixels is visible
		View view = recyclerView.getLayoutManager().getChildAt(0);
		view.getLocalVisibleRect(visibleRect);
		return visibleRect.top > 0;
	}

	@Override
	protected View getFragmentView() {
		return rootView;
	}

	@Override
	public void onPlaybackPaused() {
		refreshPending = false;
		// Resetting refreshPending makes this reload also start a new network request once the
		// local items are in.
		loadPage(0, null);
	}

	@Override
	public void onRequestFailed(String requestTag, ExceptionWithErrorCode exception, ApiRequest<?> request) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (activity instanceof BaseFabRefreshActivity) {
				((BaseFabRefreshActivity) activity).stopRefreshing();
			}
		}

		super.onRequestFailed(requestTag, exception, request);
		setLoading(false);
		// Only a failed load-more releases the loadingInProgress guard; the first-page tag is
		// cleared so a late reply with that tag falls through to super.showResult.
		if (StringUtils.areEqual(moreRequestTag, requestTag)) {
			loadingInProgress = false;
		}
		mainRequestTag = null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void showResult(String requestTag, Object result) {
		Logger.debug(32, "onRequestFinished: ", requestTag);

		if (StringUtils.areEqual(mainRequestTag, requestTag)) {
			// The cast to T is not checked at runtime because of erasure; a result of the wrong
			// type fails later inside convertData on the background thread.
			loadPage(0, (T) result);
		} else if (StringUtils.areEqual(moreRequestTag, requestTag)) {
			loadPage(1, (T) result);
		} else {
			super.showResult(requestTag, result);
		}

		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (activity instanceof BaseFabRefreshActivity) {
				((BaseFabRefreshActivity) activity).stopRefreshing();
			}
		}
	}

	@Override
	public void onProgressChanged(int topMargin) {
		if (loadingView != null) {
			// Assumes both views sit in a RelativeLayout; any other parent makes this cast throw.
			RelativeLayout.LayoutParams lpLoading = (RelativeLayout.LayoutParams) loadingView.getLayoutParams();
			lpLoading.topMargin = topMargin;
			loadingView.setLayoutParams(lpLoading);
		}
		if (emptyTextView != null) {
			RelativeLayout.LayoutParams lpEmpty = (RelativeLayout.LayoutParams) emptyTextView.getLayoutParams();
			lpEmpty.topMargin = topMargin;
			emptyTextView.setLayoutParams(lpEmpty);
		}
	}

	protected void onBeforeAdapterSet(Bundle savedInstanceState) {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (adapter != null) {
			// fragment recreated!
			refreshPending = false;
		}

		adapter = createAdapter();
		onBeforeAdapterSet(savedInstanceState);

		recyclerView.setAdapter(adapter);

		layoutManager = createLayoutManager(getActivity());
		// The adapter is created and passed to onBeforeAdapterSet before being attached, so
		// subclasses can prepare it from saved state first.
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);

		recyclerView.setItemAnimator(new DefaultItemAnimator());

		FragmentActivity activity = getActivity();
		if (isToolbarShownOnCreate() && activity instanceof BaseFabRefreshActivity) {
			((BaseFabRefreshActivity) activity).enableAutoHide();
		}

		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

			int previousFirstVisible = 0;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				adapter.setScrollState(newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (recyclerView.getChildCount() == 0) {
					return;
				}
				// The cast requires createLayoutManager overrides to return a LinearLayoutManager
				// or a subclass of it.
				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
				int totalItemCount = adapter.getItemCount();
				// For example, with 20 items loaded and the last visible position 15, 15 >= 15, so
				// loadMore runs when totalCount is unknown (-1) or above 20.
				if (lastVisibleItemPosition >= totalItemCount - 5
						&& (totalItemCount < totalCount || totalCount == -1)) {
					loadMore();
				}
				FragmentActivity activity = getActivity();
				int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
				if (activity != null) {
					if (activity instanceof BaseFabRefreshActivity) {
						BaseFabRefreshActivity theActivity = (BaseFabRefreshActivity) activity;
						int firstVisible = Integer.MAX_VALUE;
						// Reports 0 near the top (first visible position up to 3) and
						// Integer.MAX_VALUE otherwise.
						if (firstVisibleItemPosition <= 3) {
							firstVisible = 0;
						}
						int scrollDirection = 0;
						// For example, going from first visible 5 to 3 gives 2 > 0, so the
						// direction is Integer.MIN_VALUE (moving toward the top); an increase
						// gives Integer.MAX_VALUE and no change gives 0.
						if (previousFirstVisible - firstVisibleItemPosition > 0) {
							scrollDirection = Integer.MIN_VALUE;
						} else if (previousFirstVisible - firstVisibleItemPosition == 0) {
							scrollDirection = 0;
						} else {
							scrollDirection = Integer.MAX_VALUE;
						}
						theActivity.onScrolled2(firstVisible, scrollDirection);
					}
				}
				previousFirstVisible = firstVisibleItemPosition;
			}
		});

		// The revision is recorded before reloading, so the onResume that follows does not trigger a
		// second reload.
		lastRevision = AppSettings.getRevision();
		reload();
	}
}
