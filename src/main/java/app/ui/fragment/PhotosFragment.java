/*
 * Shows a photo grid in one of three modes chosen by the "arg.type" argument: one album, a general
 * photo list paged by offset, or a peer's photos paged by a "next_from" cursor. onActivityCreated
 * builds the adapter and grid, then loadPhotos sends a 50-item request whose code is kept in
 * pendingRequest3. showResult replaces the page when offset is zero and appends it otherwise, and
 * onLoadMore advances offset until the known size is reached. A local broadcast receiver,
 * registered in onAttach and removed in onDetach, keeps the grid and the photos mirror in step
 * when a photo is deleted. In pick mode a tap returns the photo to the caller instead of opening a
 * viewer.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.result.PickVisualMediaRequest;

import adapters.PhotoAdapter;
import api.IntentFactory;
import api.ApiRequests;
import app.dialog.MessageDialog;
import files.FileUtils;
import net.ApiRequest;
import util.DisplayUtils;
import util.Extras;
import util.HeaderScrollCallback;
import util.Logger;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.BookmarkListFragment;
import com.welvevik.vkfree.ui.LoadingHost;
import com.welvevik.vkfree.ui.PhotoAlbumActivity;
import com.welvevik.vkfree.ui.ThemeUtils;
import com.welvevik.vkfree.ui.view.GridLayoutManagerWithHeader;
import com.welvevik.vkfree.ui.view.GridSpacingItemDecoration;
import com.welvevik.vkfree.ui.view.HeaderBarGapProvider;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiAttachments;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKPhotoArray;

import java.util.ArrayList;
import java.util.List;

public class PhotosFragment
    extends BaseFragment
    implements PhotoAdapter.Listener, BookmarkListFragment
{

    /**
     * Grid view from onCreateView. onActivityCreated relies on it already being set when it
     * attaches the layout manager, decoration and adapter.
     */
    private RecyclerView photoList;
    private PhotoAdapter adapter;

    /**
     * Album being shown. It comes from the arguments, from saved state or from setAlbum, and stays
     * null in both photo-list modes. Many album-mode paths dereference it without a check.
     */
    private VKApiPhotoAlbum album;
    /**
     * Header gap supplied by a HeaderBarGapProvider activity in onAttach, kept across recreation
     * and passed to the adapter.
     */
    private int headerBarGap;
    private VKApiPhoto photo;
    private boolean canEdit;

    /**
     * Index of the current page, stepped by 50. Zero means the next reply replaces the list rather
     * than being appended to it.
     */
    private int offset = 0;
    /**
     * Mirror of every loaded photo, in grid order. It is passed to the viewers so they can page
     * through the same items.
     */
    private VKPhotoArray photos;

    private View loadingView;
    /**
     * Total from the last VKPhotoArray reply. onLoadMore uses it as the end bound when there is no
     * album.
     */
    private int totalCount;

    private View loadingMoreView;

    /**
     * Running sum of vertical scroll deltas, which isPlaying reads.
     */
    private int scrollY;

    /**
     * Request code of the album request sent by openAlbumFromKey, matched in showResult.
     */
    private String resultRequest;

    /**
     * Code of the latest list request. Only replies and failures carrying this code are treated as
     * list pages.
     */
    private String pendingRequest3;

    private boolean pickMode;

    private final static int TYPE_ALBUM = 0;
    private final static int TYPE_PHOTOLIST = 1;
    private final static int TYPE_PHOTOLIST_PEER = 2;

    /**
     * One of the TYPE_ constants, read in onCreate so onCreateView can size the top padding.
     */
    private int type;
    private int peerId;
    /**
     * Cursor returned with peer attachments. While it is non-empty, onLoadMore keeps paging
     * whatever offset is.
     */
    private String nextFrom;
    protected androidx.activity.result.ActivityResultLauncher<PickVisualMediaRequest> pickLauncher;

    {
        // Registered in an instance initializer because an AndroidX fragment must register result
        // callbacks before it is created. Picked URIs go to onPhotosPicked.
        pickLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia(), this::onPhotosPicked);
    }


    /**
     * Peer mode sets no album, so taps go through the peer viewer and no options menu is enabled.
     */
    public static PhotosFragment newInstanceForPeer(int peerId) {
        PhotosFragment f = new PhotosFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("arg.type", TYPE_PHOTOLIST_PEER);
        bundle.putInt("arg.peer_id", peerId);
        f.setArguments(bundle);

        return f;
    }

    private void onPhotosPicked(List<Uri> uriList) {
        // An empty list, as when the picker is dismissed, starts nothing. Otherwise each URI is
        // turned into a file path and all paths go to the photo editor under request code 1, which
        // onActivityResult answers by reloading.
        if (!uriList.isEmpty()) {
            ArrayList<String> paths = new ArrayList<>();
            for (Uri uri : uriList) {
                paths.add(FileUtils.getPath(TheApp.getAppContext(), uri));
            }

            Intent intent = IntentFactory.editPhotos(album, paths);
            startActivityForResult(intent, 1);
        }
    }

    public static PhotosFragment newPhotoListInstance() {
        PhotosFragment f = new PhotosFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("arg.type", TYPE_PHOTOLIST);
        f.setArguments(bundle);

        return f;
    }

    /**
     * Every key written here is read back in onCreate or onActivityCreated. Setting addPhotos
     * opens the picker as soon as the fragment is first created.
     */
    public static PhotosFragment newAlbumInstance(VKApiPhotoAlbum album, VKApiPhoto prevPhoto, boolean canEdit, boolean addPhotos) {
        PhotosFragment f = new PhotosFragment();

        Logger.log("PhotosFragment newInstance()");

        Bundle bundle = new Bundle();
        bundle.putParcelable("arg.album", album);
        bundle.putParcelable("arg.photo", prevPhoto);
        bundle.putBoolean("arg.can_edit", canEdit);
        bundle.putBoolean("arg.add_photos", addPhotos);
        bundle.putInt("arg.type", TYPE_ALBUM);
        f.setArguments(bundle);

        return f;
    }

    /**
     * Same album setup with editing and adding forced off and the pick flag set, so taps return a
     * photo and the edit actions are hidden.
     */
    public static PhotosFragment newPhotoPickerInstance(VKApiPhotoAlbum album, VKApiPhoto prevPhoto) {
        PhotosFragment f = new PhotosFragment();

        Logger.log("PhotosFragment newInstance()");

        Bundle bundle = new Bundle();
        bundle.putParcelable("arg.album", album);
        bundle.putParcelable("arg.photo", prevPhoto);
        bundle.putBoolean("arg.can_edit", false);
        bundle.putBoolean("arg.add_photos", false);
        bundle.putInt("arg.type", TYPE_ALBUM);
        bundle.putBoolean("arg.pick_photo", true);
        f.setArguments(bundle);

        return f;
    }

    protected View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = getArguments().getInt("arg.type");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.album, menu);

        // The edit and delete items are hidden for negative album ids, for albums the user cannot
        // edit, and in pick mode. Pick mode also hides copy-link. The menu is enabled only in
        // album mode, where album is set.
        if (album.getId() < 0 || !canEdit || pickMode) {
            menu.findItem(R.id.edit_album).setVisible(false);
            menu.findItem(R.id.edit_photos).setVisible(false);
            menu.findItem(R.id.delete_album).setVisible(false);

            if(pickMode) {
                menu.findItem(R.id.menu_copy_link).setVisible(false);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.trace(32);

        rootView = inflater.inflate(R.layout.fragment_list_pull_refresh, container, false);

        loadingView = rootView.findViewById(R.id.loading);
        loadingMoreView = rootView.findViewById(R.id.loading_more);

        photoList = rootView.findViewById(android.R.id.list);

        int padding = DisplayUtils.dpToPx(6);
        int paddingTop;

        // Both list modes leave room for the status bar plus a 48dp bar, so their top padding is
        // 6dp + 48dp + status bar height. Album mode uses only the 6dp.
        if (type == TYPE_PHOTOLIST ||
            type == TYPE_PHOTOLIST_PEER) {
            paddingTop = padding +
                         DisplayUtils.getStatusBarHeight(getActivity()) +
                         DisplayUtils.dpToPx(48);
        } else {
            paddingTop = padding;
        }

        photoList.setBackgroundResource(ThemeUtils.resolveAttrResourceId(getActivity(), R.attr.themeBackground));
        photoList.setPadding(padding, paddingTop, padding, padding);
        // With clipping off, the padded area still scrolls, so the first row starts below the bar
        // but can pass under it.
        photoList.setClipToPadding(false);

        photoList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            private int scrolledY;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The field keeps the total since this listener was attached. It is reported to a
                // HeaderScrollCallback activity together with the latest delta.
                scrolledY += dy;
                scrollY = scrolledY;

                Activity activity = getActivity();
                if (activity instanceof HeaderScrollCallback) {
                    ((HeaderScrollCallback)activity).onHeaderScrolled(scrolledY, dy);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                adapter.setScrollState(newState);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The adapter exists only once onActivityCreated has run, so a fragment destroyed earlier
        // has nothing to release.
        if (adapter != null) {
            adapter.destroy();
        }

        super.onDestroy();
    }

    // key is "<albumId>" or "<albumId>_<groupId>"
    public void openAlbumFromKey(String key) {
        // A key of "12_34" gives albumId 12 and groupId 34, and "12" gives groupId 0. Any other
        // number of parts leaves groupId at 0, and a non-numeric part throws
        // NumberFormatException.
        String[] split = key.split("_");

        int albumId = 0;
        int groupId = 0;

        if (split.length > 0) {
            albumId = Integer.parseInt(split[0]);

            if (split.length == 2) {
                groupId = Integer.parseInt(split[1]);
            }
        }

        showLoading();

        ApiRequests.reset();
        // The reply is recognised in showResult through resultRequest, and a failure is handled in
        // onRequestFailed by hiding the progress dialog.
        resultRequest = ApiRequests.deleteAlbum(albumId, groupId, commandReceiver);
    }

    @Override
    public void onDetach() {
        // Matches the two registrations in onAttach, so the receiver does not outlive the
        // attachment.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TheApp.getAppContext()).unregisterReceiver(receiver);

        super.onDetach();
    }

    @Override
    public void onPlaybackStarted() {
        // Opens the system media picker limited to images, and the chosen URIs come back through
        // pickLauncher.
        pickLauncher.launch(new PickVisualMediaRequest.Builder()
            .setMediaType(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
            .build()
        );
    }

    protected void setLoadingMoreVisible(boolean visible) {
        if (loadingMoreView != null) {
            loadingMoreView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_album: {
                // The key argument is built as the album id, followed by "_" and the group id when
                // the owner is negative. For example, album 12 owned by -34 gives "12_34" and
                // owner 5 gives "12", the same format openAlbumFromKey parses.
                DialogFragment f = MessageDialog.newInstanceFull(
                    1007,
                    0,
                    TheApp.getAppContext().getString(R.string.label_warning),
                    TheApp.getAppContext().getString(R.string.label_delete_album_warning),
                    TheApp.getAppContext().getString(R.string.label_yes),
                    true,
                    album.id + (album.owner_id < 0 ? "_" + (-album.owner_id) : ""), 0,
                    TheApp.getAppContext().getString(R.string.label_no));
                f.setCancelable(true);

                showDialog(f, "delete_dialog");
                return true;
            }


            case R.id.edit_album: {
                // A negative owner id is passed as a positive group id; for a user-owned album the
                // group id is 0.
                Intent shareIntent = IntentFactory.editAlbum(album, album.owner_id < 0 ? -album.owner_id : 0);
                startActivityForResult(shareIntent, 2);
                return true;
            }

            case R.id.edit_photos: {
                // Passing no paths opens the editor on the album's existing photos. Request code 1
                // triggers a full reload on success.
                Intent shareIntent = IntentFactory.editPhotos(album, null);
                startActivityForResult(shareIntent, 1);

                return true;
            }

            case R.id.menu_copy_link: {
                String url;

                // system albums have negative ids
                if (album.getId() < 0) {
                    // Ids -7, -6 and -15 each add a fixed suffix after the owner id, and -1001
                    // uses the tag path. Any other negative id falls back to the owner's album
                    // index. Positive ids build owner id, "_" and album id.
                    switch (album.getId()) {
                        case -7:
                            url = "http://vk.ru/album" + album.owner_id + "_00";
                            break;
                        case -6:
                            url = "http://vk.ru/album" + album.owner_id + "_0";
                            break;
                        case -15:
                            url = "http://vk.ru/album" + album.owner_id + "_000";
                            break;
                        case -1001:
                            url = "http://vk.ru/tag" + album.owner_id;
                            break;
                        default:
                            url = "http://vk.ru/albums" + album.owner_id;
                            break;
                    }
                } else {
                    url = "http://vk.ru/album" + album.owner_id + "_" + album.getId();
                }

                final String actionTitle = String.format(getString(R.string.label_link_copy_label), url);

                ClipboardManager clipboard = (ClipboardManager) TheApp.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label and the toast are both formatted from string resources with the
                // link inserted.
                ClipData clip = ClipData.newPlainText(actionTitle, url);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(
                    getActivity(),
                    String.format(getString(R.string.label_link_copy_toast), url),
                    Toast.LENGTH_LONG)
                    .show();

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.welvevik.vkfree.PHOTO_DELETED": {
                    VKApiPhoto p = intent.getParcelableExtra("com.welvevik.vkfree.EXTRA_PHOTO");
                    // A deletion is applied only when it belongs to the album on screen. The
                    // mirror is trimmed only if the adapter actually removed the photo, which
                    // keeps both lists the same length.
                    if (p != null && album != null && album.id == p.album_id) {
                        if (adapter.removePhoto(p)) {
                            removeFromPhotos(p);
                            Activity activity = getActivity();
                            if (activity instanceof PhotoAlbumActivity) {
                                ((PhotoAlbumActivity) activity).onPhotoDeleted();
                            }
                        }
                    }
                    break;
                }

                case "com.welvevik.vkfree.ALBUM_COVER_CHANGED": {
                    VKApiPhoto p = intent.getParcelableExtra("com.welvevik.vkfree.EXTRA_PHOTO");
                    // A cover change is just forwarded to a PhotoAlbumActivity host, and the grid
                    // itself is left as it is.
                    if (p != null) {
                        Activity activity = getActivity();
                        if (activity instanceof PhotoAlbumActivity) {
                            ((PhotoAlbumActivity) activity).onCoverChanged(p);
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Replaces the album without reloading. The new value is what onSaveInstanceState stores.
     */
    public void setAlbum(VKApiPhotoAlbum album) {
        this.album = album;
    }

    private void removeFromPhotos(VKApiPhoto p) {
        if (photos == null) {
            return;
        }
        // A match needs both the id and the owner id to be equal, and only the first match is
        // removed.
        for (int i = 0; i < photos.size(); i++) {
            VKApiPhoto item = photos.get(i);
            if (item.id == p.id && item.owner_id == p.owner_id) {
                photos.remove(i);
                return;
            }
        }
    }

    @Override
    public void onPlaybackPaused() {
        // Does nothing before onActivityCreated has built the adapter. After that it reloads from
        // the first page, clearing the peer cursor.
        if (adapter == null) {
            return;
        }

        offset = 0;
        nextFrom = null;
        loadPhotos();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The saved album takes precedence over the argument on recreation, so an album changed
        // through setAlbum survives.
        outState.putParcelable("album", album);
        outState.putInt("mHeaderBarGap", headerBarGap);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reading saved state here overrides the gap that onAttach read from the activity.
        if (savedInstanceState != null) {
            album = savedInstanceState.getParcelable("album");
            headerBarGap = savedInstanceState.getInt("mHeaderBarGap");
        } else {
            album = getArguments().getParcelable("arg.album");
        }

        peerId = getArguments().getInt("arg.peer_id");

        FragmentActivity activity = getActivity();

        if (loadingView != null) {
            // Half the gap is used so the spinner is centred in the area below the header.
            loadingView.setTranslationY(headerBarGap / 2);
        }

        Resources resources = TheApp.getAppContext().getResources();
        int columns = resources.getInteger(R.integer.photo_list_preview_columns);

        adapter = new PhotoAdapter(activity, headerBarGap, columns);
        adapter.setListener(this);

        GridLayoutManagerWithHeader layoutManager = new GridLayoutManagerWithHeader(activity, columns);
        GridSpacingItemDecoration decoration =
            new GridSpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.photos_list_spacing));
        photoList.addItemDecoration(decoration);
        photoList.setLayoutManager(layoutManager);

        photoList.setAdapter(adapter);

        // onCreateOptionsMenu and onPhotoClick read these values.
        photo = getArguments().getParcelable("arg.photo");
        canEdit = getArguments().getBoolean("arg.can_edit", false);

        if (type == TYPE_ALBUM) {
            setHasOptionsMenu(true);
        } else if (loadingView != null) {
            // In list modes the spinner is shifted by half of the status bar plus the 48dp bar,
            // matching the extra top padding given in onCreateView.
            loadingView.setTranslationY((DisplayUtils.getStatusBarHeight(getActivity()) + DisplayUtils.dpToPx(48) )/ 2);
        }

        offset = 0;
        nextFrom = null;
        loadPhotos();

        if (getArguments().getBoolean("arg.add_photos", false)) {
            // Only on first creation, so recreating the fragment does not open the picker again.
            if (savedInstanceState == null) {
                onPlaybackStarted();
            }
        }

        // Set after the menu is enabled but before any tap or menu build can read it, since both
        // come after this method.
        pickMode = getArguments().getBoolean("arg.pick_photo", false);
    }

    private void loadPhotos() {
        // The first page shows the full loading view, and later pages show only the footer
        // spinner.
        if (offset == 0) {
            setLoading(true);
        } else {
            setLoadingMoreVisible(true);
        }

        switch (type) {
            case TYPE_PHOTOLIST:
                pendingRequest3 = ApiRequests.getPhotos(offset, 50, commandReceiver);
                break;

            case TYPE_PHOTOLIST_PEER:
                // The peer request is paged by the nextFrom cursor, not by offset. offset still
                // decides between replacing and appending in showResult.
                pendingRequest3 = ApiRequests.getPeerPhotos(peerId, 50, nextFrom, commandReceiver);
                break;

            default:
                // Covers album mode and dereferences album, so it needs the album from arguments
                // or saved state.
                pendingRequest3 = ApiRequests.getAlbumPhotos(commandReceiver, album.id, album.owner_id, offset, 50);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 comes from the photo editor. On success the list is cleared and reloaded from
        // offset 0, and the host is asked to refresh album data.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Activity activity = getActivity();
            if (activity != null && activity instanceof PhotoAlbumActivity) {
                ((PhotoAlbumActivity) activity).subscribeAlbumUpdates();
            }

            offset = 0;
            adapter.clear();
            loadPhotos();
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Activity activity = getActivity();
            if (activity != null && activity instanceof PhotoAlbumActivity) {
                ((PhotoAlbumActivity) activity).subscribeAlbumUpdates();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Gives a default gap that onActivityCreated may replace with saved state.
        if (activity instanceof HeaderBarGapProvider) {
            headerBarGap = ((HeaderBarGapProvider) activity).getHeaderBarGap();
        }

        androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TheApp.getAppContext());
        // One receiver is registered once per action. onReceive switches on the action string to
        // tell them apart.
        broadcastManager.registerReceiver(receiver, new IntentFilter("com.welvevik.vkfree.PHOTO_DELETED"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("com.welvevik.vkfree.ALBUM_COVER_CHANGED"));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            adapter.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            adapter.pause();
        }
    }

    @Override
    public void onPhotoClick(VKApiPhoto photo, int pos, ImageView view) {
        // finishWithResult returns the tapped photo under Extras.PHOTO.
        if (pickMode) {
            Intent result = new Intent();
            result.putExtra(Extras.PHOTO, photo);

            finishWithResult(Activity.RESULT_OK, result);
        } else {
            // Without an album, peer lists open a pageable viewer that starts from the current
            // cursor. Other lists open the single photo by its string id and access key.
            if (album == null) {
                if (type == TYPE_PHOTOLIST_PEER) {
                    Intent intent = IntentFactory.viewPeerPhotos(photos, photo, peerId, nextFrom, pos, canEdit);
                    startActivity(intent);
                } else {
                    Intent intent = IntentFactory.viewPhoto(photo.getStringId()
                            + (photo.access_key != null ? "_" + photo.access_key : ""));
                    startActivity(intent);
                }
            } else {
                // The viewer gets the whole loaded mirror and the tapped position so it can page
                // from there.
                startActivity(IntentFactory.viewAlbumPhotos(photos, album, photo, pos, canEdit));
            }
        }
    }


    @Override
    public void onLoadMore() {
        // Paging stops once no cursor is pending and the next page would start at or past the
        // size. For example, with size 120: offsets 0, 50 and 100 load, and at 100 the check 150
        // >= 120 stops. A non-empty cursor keeps paging regardless of size.
        if (TextUtils.isEmpty(nextFrom) && offset + 50 >= (album != null ? album.size : totalCount)) {
            return;
        }

        offset += 50;
        loadPhotos();
    }

    @Override
    public boolean isPlaying() {
        // True once the running scroll sum is positive, meaning the list has been moved down from
        // its starting position.
        return (scrollY > 0);
    }

    @Override
    public void onPlaybackStopped() {

    }

    @Override
    public void onRequestFailed(String resultCode, ExceptionWithErrorCode exception, ApiRequest<?> request) {
        Logger.trace(32);

        super.onRequestFailed(resultCode, exception, request);

        // A failed list request clears both spinners. Any other failure, such as the album request
        // started with showLoading, hides the progress dialog.
        if (TextUtils.equals(pendingRequest3, resultCode)) {
            setLoading(false);
            setLoadingMoreVisible(false);
        } else {
            hideProgressDialog();
        }
    }

    @Override
    public void showResult(String resultCode, Object result) {
        Logger.debug(32, "onRequestFinished: ", resultCode);

        if (TextUtils.equals(pendingRequest3, resultCode)) {
            VKList<VKApiPhoto> photoArray;

            // Peer replies come as attachments and carry the next cursor. Other replies are cast
            // to VKPhotoArray and supply the total count.
            if (result instanceof VKApiAttachments) {
                VKApiAttachments attachments = (VKApiAttachments) result;
                photoArray = attachments.getAsPhotoArray();
                nextFrom = attachments.next_from;
            } else {
                photoArray = (VKPhotoArray) result;
                totalCount = photoArray.getCount();
            }

            // A later page is appended to both the mirror and the adapter. The first page rebuilds
            // the mirror as a new array, so removals and viewer positions match what the adapter
            // holds.
            if (offset > 0) {
                photos.addAll(photoArray);
                adapter.addItems(photoArray);

                setLoadingMoreVisible(false);
            } else {
                photos = new VKPhotoArray();
                photos.addAll(photoArray);
                adapter.setItems(photoArray);

                setLoading(false);
            }
        } else if (TextUtils.equals(resultRequest, resultCode)) {
            // A reply to the album request ends the host activity with result type 0 (removed)
            // and the current album.
            Activity activity = getActivity();
            if (activity != null) {
                Intent i = new Intent();
                i.putExtra("extra.result_type", 0);
                i.putExtra("extra.album", album);
                activity.setResult(Activity.RESULT_OK, i);
                activity.finish();
            }
        } else {
            super.showResult(resultCode, result);
        }

    }

    @Override
    protected void setLoading(boolean loading) {
        Activity activity = getActivity();
        // The host is told only when loading ends. Starting a load sends it nothing.
        if (activity != null && activity instanceof LoadingHost) {
            if (!loading) {
                ((LoadingHost)activity).onLoadingFinished();
            }
        }

        if (loadingView != null) {
            // The full loading view appears only while the adapter holds at most one item, so a
            // reload over an already filled grid is not covered by it.
            if (loading && adapter.getItemCount() <= 1) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onProgressChanged(int progress) {
        //NOP
    }
}
