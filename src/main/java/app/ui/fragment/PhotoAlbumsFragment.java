/*
 * Shows one owner's photo albums in a grid, with header rows for special albums above the regular
 * ones. onAttach takes the header gap and scroll offset from a HeaderHost activity and keeps a
 * weak reference to an AlbumActionHandler activity. onCreateView inflates the views;
 * onActivityCreated then reads the owner id, builds the adapter and layout manager, wires the
 * scroll and refresh listeners and starts the first load. loadAlbums stores the request tag, and
 * showResult acts only on a result with that tag, splitting the returned album map by id sign.
 * Album clicks, photo clicks and newly created albums are forwarded to the handler.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.newsfeed.AlbumsOwner;
import app.newsfeed.PhotoAlbumsAdapter;
import api.ApiRequests;
import api.IntentFactory;
import net.ApiRequest;
import util.DisplayUtils;
import util.HeaderScrollCallback;
import util.Logger;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.BaseFabRefreshActivity;
import com.welvevik.vkfree.ui.BookmarkListFragment;
import com.welvevik.vkfree.ui.refresh.SwipeRefreshLayout;
import com.welvevik.vkfree.ui.view.GridLayoutManagerWithHeader;
import com.welvevik.vkfree.ui.view.HeaderHost;
import com.welvevik.vkfree.ui.view.SpacingItemDecoration;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKPhotoArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhotoAlbumsFragment extends BaseFragment implements BookmarkListFragment, AlbumsOwner.AlbumsListener {

	protected View rootView;

	protected String requestTag;

	private PhotoAlbumsAdapter adapter;

	/**
	 * Stays true until the first matching result has applied the initial scroll offset.
	 */
	private boolean firstLoad = true;

	private RecyclerView albumsList;
	private View loadingView;
	private View emptyView;
	/**
	 * Space reserved for the host's header bar, read in onAttach and replaced by the saved value
	 * on restore.
	 */
	private int headerGap;
	private int topOffset;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Total vertical scroll of the list, kept by the scroll listener and read by isPlaying.
	 */
	private int scrollOffset;

	/**
	 * Weak, so holding the handler does not keep a detached activity reachable.
	 */
	private WeakReference<AlbumActionHandler> listenerRef;

	private GridLayoutManagerWithHeader layoutManager;

	private int ownerId;

	public static PhotoAlbumsFragment newInstance(int ownerId) {
		PhotoAlbumsFragment fragment = new PhotoAlbumsFragment();
		Bundle args = new Bundle();
		args.putInt("arg.ownerId", ownerId);
		fragment.setArguments(args);
		return fragment;
	}

	private Rect tempRect = new Rect();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.trace(32);

		rootView = inflater.inflate(R.layout.fragment_albums, container, false);

		loadingView = rootView.findViewById(R.id.loading);

		albumsList = (RecyclerView) rootView.findViewById(R.id.albums_list);
		// Hidden until setLoading(false) shows it.
		albumsList.setVisibility(View.GONE);

		emptyView = rootView.findViewById(R.id.empty_text);
		ViewGroup.LayoutParams layoutParams = emptyView.getLayoutParams();
		// onAttach runs before this, so the host's header gap is already known here; a gap
		// restored from saved state arrives only later, in onActivityCreated.
		layoutParams.height = DisplayUtils.getScreenHeight() - headerGap;

		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

		return rootView;
	}

	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter.destroy();
		}

		super.onDestroy();
	}

	public void addAlbum(VKApiPhotoAlbum album) {
		adapter.addAlbum(album);
	}

	public void removeAlbum(VKApiPhotoAlbum album) {
		adapter.removeAlbum(album);
	}

	@Override
	public void onPlaybackStarted() {
		// Passes -ownerId for a negative owner id and 0 otherwise, e.g. -42 becomes 42; request
		// code 1 is the one onActivityResult handles.
		startActivityForResult(IntentFactory.getCreateAlbumIntent(null, ownerId < 0 ? -ownerId : 0), 1);
	}

	@Override
	public void onPlaybackStopped() {
		// Before onActivityCreated has built the adapter there is nothing to reload into.
		if (adapter == null) {
			return;
		}

		loadAlbums();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (adapter != null) {
			adapter.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (adapter != null) {
			adapter.resume();
		}
	}

	@Override
	public void onPhotoClick(VKApiPhotoAlbum album, VKApiPhoto photo, int idx, ImageView thumb) {
		AlbumActionHandler handler = listenerRef != null ? listenerRef.get() : null;
		if (handler != null) {
			handler.openPhoto(album, photo, idx, thumb);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("mHeaderBarGap", headerGap);
	}

	@Override
	public boolean isPlaying() {
		RecyclerView list = (RecyclerView) albumsList;
		// An empty list counts as not scrolled; otherwise the result is true once the list has
		// moved down from its start.
		if (list.getLayoutManager().getChildCount() == 0) {
			return false;
		}

		// handle list offset
		return scrollOffset > 0;
	}

	@Override
	public void onAlbumClick(VKApiPhotoAlbum album, ImageView thumb) {
		AlbumActionHandler handler = listenerRef != null ? listenerRef.get() : null;
		if (handler != null) {
			handler.openAlbum(album, thumb, false);
		}
	}

	@Override
	public void onPlaybackPaused() {
		loadAlbums();
	}

	@Override
	public void onRequestFailed(String tag, ExceptionWithErrorCode errorCode, ApiRequest<?> task) {
		Logger.trace(32);
		super.onRequestFailed(tag, errorCode, task);

		if (TextUtils.equals(requestTag, tag)) {
			setLoading(false);
		}
	}

	@Override
	public void showResult(String tag, Object result) {
		Logger.log(32, "onRequestFinished: ", tag);

		if (TextUtils.equals(requestTag, tag)) {
			Map<VKApiPhotoAlbum, VKPhotoArray> map = (Map<VKApiPhotoAlbum, VKPhotoArray>) result;
			List<VKApiPhotoAlbum> specialAlbums = new ArrayList<VKApiPhotoAlbum>();
			List<VKApiPhotoAlbum> list = new ArrayList<VKApiPhotoAlbum>();

			// Negative ids mark special albums shown as headers; all others go into the grid.
			for (Iterator<VKApiPhotoAlbum> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
				VKApiPhotoAlbum album = iterator.next();
				if (album.id < 0) {
					specialAlbums.add(album);
				} else {
					list.add(album);
				}
			}

			adapter.clearSpecialAlbums();
			// Counts only the special albums actually added, not all negative-id ones.
			int lastHeader = 0;
			for (VKApiPhotoAlbum album : specialAlbums) {
				if (album.id == -1001) {
					album.title = getString(R.string.label_photos_with_user);
				} else if (album.id == -1000) {
					album.title = getString(R.string.label_all_photos);
				} else if (album.id == -7 && TextUtils.isEmpty(album.title)) {
					album.title = getString(R.string.label_wall_photos);
				} else if (album.id == -6 && TextUtils.isEmpty(album.title)) {
					album.title = getString(R.string.label_profile_photos);
				} else if (album.id == -15 && TextUtils.isEmpty(album.title)) {
					album.title = getString(R.string.label_saved_photos);
				}

				VKPhotoArray photos = map.get(album);
				if (photos != null) {
					// A special album is shown only when both its reported count and its loaded
					// photo list are non-zero.
					if (photos.getCount() > 0 && photos.size() > 0) {
						adapter.addSpecialAlbum(album, photos);
						lastHeader++;
					}
				}
			}
			// One header row per added special album plus one more; e.g. two special albums with
			// photos give 3.
			layoutManager.setHeaderCount(lastHeader + 1);
			adapter.setItems(list);

			// Runs once, pulling the list up by topOffset so it matches the header's current
			// scroll position.
			if (topOffset > 0 && firstLoad) {
				firstLoad = false;
				layoutManager.scrollToPositionWithOffset(0, -topOffset);
			}

			// Tests the unfiltered special list, so special albums skipped for having no photos
			// still hide the empty text.
			emptyView.setVisibility(specialAlbums.isEmpty() && list.isEmpty() ? View.VISIBLE : View.GONE);
			setLoading(false);
		} else {
			super.showResult(tag, result);
		}
	}

	@Override
	public void onProgressChanged(int topMargin) {
		// Requires the parent to give rootView margin layout params, otherwise the cast throws.
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
		layoutParams.topMargin = topMargin;
		rootView.setLayoutParams(layoutParams);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			// A saved gap overrides the one taken from the host in onAttach.
			headerGap = savedInstanceState.getInt("mHeaderBarGap");
		}

		ownerId = getArguments().getInt("arg.ownerId");

		if (headerGap > 0) {
			// Shifts by half the uncovered header area with integer division; e.g. a gap of 200
			// and an offset of 50 shift by 75 px.
			loadingView.setTranslationY((headerGap - topOffset) / 2);
			emptyView.setTranslationY((headerGap - topOffset) / 2);
		}

		if (refreshLayout != null) {
			refreshLayout.setProgressTranslationY(headerGap);
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					loadAlbums();
				}
			});
		}

		int gridSize = TheApp.getInstance().getResources().getInteger(R.integer.album_grid_columns);
		adapter = new PhotoAlbumsAdapter(getActivity(), headerGap, this, gridSize);
		layoutManager = new GridLayoutManagerWithHeader(getActivity(), gridSize);

		albumsList.addItemDecoration(
				new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.photos_list_spacing)));
		albumsList.setLayoutManager(layoutManager);
		albumsList.setOnScrollListener(new RecyclerView.OnScrollListener() {
			private int totalDy;

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Reported to the host with topOffset added, so the header sees the list's
				// position measured from its own starting scroll.
				totalDy += dy;
				scrollOffset = totalDy;
				Activity activity = getActivity();
				if (activity instanceof HeaderScrollCallback) {
					((HeaderScrollCallback) activity).onHeaderScrolled(totalDy + topOffset, dy);
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				adapter.onScrollStateChanged(newState);
			}
		});

		albumsList.setAdapter(adapter);
		loadAlbums();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result of the create-album request carrying data is handled here; every other
		// result goes to the base class.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
			VKApiPhotoAlbum album = data.getParcelableExtra("extra.EXTRA_ALBUM");
			if (album != null) {
				// The new album is inserted first and then opened with needEdit true.
				adapter.addCreatedAlbum(album);

				AlbumActionHandler handler = listenerRef != null ? listenerRef.get() : null;
				if (handler != null) {
					handler.openAlbum(album, null, true);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof AlbumActionHandler) {
			listenerRef = new WeakReference<>((AlbumActionHandler) activity);
		}

		if (activity instanceof HeaderHost) {
			headerGap = ((HeaderHost) activity).getHeaderBarGap();
			topOffset = ((HeaderHost) activity).getHeaderScrollOffset();
		}
	}

	private void loadAlbums() {
		setLoading(true);
		if (ownerId == 0) {
			requestTag = ApiRequests.getCurrentUserAlbums(commandReceiver);
		} else {
			requestTag = ApiRequests.getUserAlbums(commandReceiver, ownerId);
		}
	}

	@Override
	protected void setLoading(boolean value) {
		// INVISIBLE keeps the list's layout space while loading.
		albumsList.setVisibility(value ? View.INVISIBLE : View.VISIBLE);
		if (loadingView != null) {
			loadingView.setVisibility(value ? View.VISIBLE : View.GONE);
		}

		if (refreshLayout != null) {
			// The swipe indicator and the host's refresh are stopped on both start and end of
			// loading, leaving loadingView as the only progress shown.
			refreshLayout.setRefreshing(false);
		}

		Activity activity = getActivity();
		if (activity != null && activity instanceof BaseFabRefreshActivity) {
			((BaseFabRefreshActivity) activity).stopRefreshing();
		}
	}

	public interface AlbumActionHandler {
		void openPhoto(VKApiPhotoAlbum album, VKApiPhoto photo, int idx, ImageView thumb);

		void openAlbum(VKApiPhotoAlbum album, ImageView thumb, boolean needEdit);
	}
}
