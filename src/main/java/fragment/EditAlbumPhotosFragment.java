/*
 * Edits the descriptions of an album's photos, or uploads picked files into the album, depending
 * on whether the arguments carry paths. In edit mode the photos load once, each row's EditText is
 * kept beside its photo, and the done item sends only the descriptions that differ. In upload mode
 * the upload starts as soon as the activity exists. Either finished request, or a done with no
 * changes, ends the screen with RESULT_OK. Results are told apart by the tag each request returns:
 * loadTag for the photo list, and doneTag for the upload or the save.
 */
package fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKPhotoArray;
import com.welvevik.reader.R;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import api.ApiRequests;
import app.ui.fragment.BaseFragment;
import net.ApiRequest;
import util.UrlResolver;

/**
 * An album's photos with their descriptions, which the done button saves where they changed; or,
 * given the paths of files, the upload of those files into the album, after which the screen
 * closes. Either way the caller gets RESULT_OK and shows the album again.
 */
public class EditAlbumPhotosFragment extends BaseFragment {
    private VKApiPhotoAlbum album;
    private ArrayList<String> paths;
    private LinearLayout rows;
    private View loadingView;
    /**
     * Insertion order follows the loaded list, so the changed map built from it, and the save
     * request, keep the photos in the order they are shown.
     */
    private final LinkedHashMap<VKApiPhoto, EditText> descriptions = new LinkedHashMap<>();
    private String loadTag;
    private String doneTag;

    public static EditAlbumPhotosFragment newInstance(VKApiPhotoAlbum album, ArrayList<String> paths) {
        EditAlbumPhotosFragment fragment = new EditAlbumPhotosFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg.album", album);
        args.putStringArrayList("arg.paths", paths);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        album = getArguments().getParcelable("arg.album");
        paths = getArguments().getStringArrayList("arg.paths");
        // The done item exists only in edit mode; an upload has nothing to confirm and closes on
        // its own.
        setHasOptionsMenu(paths == null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_edit_album_photos, container, false);
        rows = root.findViewById(R.id.list);
        loadingView = root.findViewById(R.id.loading);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (paths != null) {
            // the upload starts once, not again when the screen is recreated
            if (savedInstanceState == null) {
                doneTag = ApiRequests.uploadAlbumPhotos(album, paths, commandReceiver);
            }
        } else {
            // One request from offset 0 for at most 1000 photos; no further pages are asked for.
            loadTag = ApiRequests.getAlbumPhotos(commandReceiver, album.id, album.owner_id, 0, 1000);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.id_done) {
            return super.onOptionsItemSelected(item);
        }
        // A photo is kept, with its new text, only when its field differs from the description it
        // loaded with. A description that is edited and then put back is therefore not sent.
        LinkedHashMap<VKApiPhoto, String> changed = new LinkedHashMap<>();
        for (VKApiPhoto photo : descriptions.keySet()) {
            String text = descriptions.get(photo).getText().toString();
            if (!TextUtils.equals(text, photo.text)) {
                changed.put(photo, text);
            }
        }
        // Nothing changed means no request: the screen closes at once with RESULT_OK.
        if (changed.isEmpty()) {
            finishWithResult(Activity.RESULT_OK, null);
        } else {
            showLoading();
            doneTag = ApiRequests.editPhotos(changed, commandReceiver);
        }
        return true;
    }

    @Override
    public void showResult(String tag, Object result) {
        if (TextUtils.equals(tag, loadTag)) {
            loadingView.setVisibility(View.GONE);
            LayoutInflater inflater = LayoutInflater.from(rows.getContext());
            // Rows are added in the order the API returned the photos, and each field starts with
            // that photo's own description.
            for (VKApiPhoto photo : (VKPhotoArray) result) {
                View row = inflater.inflate(R.layout.list_item_edit_photo, rows, false);
                getImageLoader().displayImage(UrlResolver.getPreviewUrl(photo), (ImageView) row.findViewById(R.id.image),
                        R.drawable.bg_default_image);
                EditText description = row.findViewById(R.id.edit_description);
                description.setText(photo.text);
                descriptions.put(photo, description);
                rows.addView(row);
            }
        } else if (TextUtils.equals(tag, doneTag)) {
            // One tag ends both modes, since the upload and the save each store their tag in
            // doneTag.
            hideProgressDialog();
            finishWithResult(Activity.RESULT_OK, null);
        } else {
            super.showResult(tag, result);
        }
    }

    @Override
    public void onRequestFailed(String tag, ExceptionWithErrorCode e, ApiRequest<?> request) {
        // The loading view hides on any failure, so it does not stay up after a failed list load.
        loadingView.setVisibility(View.GONE);
        super.onRequestFailed(tag, e, request);
    }
}
