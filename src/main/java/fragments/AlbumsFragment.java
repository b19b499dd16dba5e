/*
 * Builds the device's photo albums from the media store and shows them in a two-column grid. Once
 * the read permission is held, or is granted after the request, loadAlbums queries every image's
 * id and folder newest first and folds the rows into one album per folder. The adapter shows each
 * album's name, count and cover. A tap hands the album and its cover view to the hosting
 * GalleryPickerActivity.
 */
package fragments;

import android.Manifest;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.GalleryPickerActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import app.ui.fragment.BaseFragment;
import model.GalleryAlbum;

/**
 * The device's photo albums (the media store's folders), the one with the newest photo first, each with
 * that photo as its cover and its count; a tap opens its photos. The photos are read once the user allows it.
 */
public class AlbumsFragment extends BaseFragment {
    /**
     * From API 33 on, images need READ_MEDIA_IMAGES; older versions use READ_EXTERNAL_STORAGE.
     */
    private static final String PERMISSION = Build.VERSION.SDK_INT >= 33
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    private ArrayAdapter<GalleryAlbum> adapter;

    /** For stories or not, the albums are the same. */
    public static AlbumsFragment newInstance(boolean forStories) {
        return new AlbumsFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout resource is given, because getView inflates and reuses the item view itself.
        adapter = new ArrayAdapter<GalleryAlbum>(inflater.getContext(), 0) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = inflater.inflate(R.layout.list_item_album, parent, false);
                }
                GalleryAlbum album = getItem(position);
                ((TextView) view.findViewById(R.id.album_title)).setText(album.name);
                ((TextView) view.findViewById(R.id.album_count)).setText(
                        getResources().getQuantityString(R.plurals.album_photos, album.count, album.count));
                getImageLoader().displayImage(album.cover.toString(), view.findViewById(R.id.album_cover), R.drawable.bg_default_image);
                return view;
            }
        };
        GridView grid = new GridView(inflater.getContext());
        grid.setNumColumns(2);
        grid.setAdapter(adapter);
        // The host must be a GalleryPickerActivity; the cover view goes along with the album.
        grid.setOnItemClickListener((parent, view, position, id) -> ((GalleryPickerActivity) getActivity())
                .showPhotos(adapter.getItem(position), view.findViewById(R.id.album_cover)));
        return grid;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (ContextCompat.checkSelfPermission(requireContext(), PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            loadAlbums();
        } else {
            // If the user refuses, loadAlbums never runs and the grid stays empty.
            requestPermissions(new String[]{PERMISSION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            loadAlbums();
        }
    }

    private void loadAlbums() {
        // Insertion order keeps the albums in the order in which their newest photos appear.
        Map<Long, GalleryAlbum> albums = new LinkedHashMap<>();
        Cursor cursor = requireContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // Rows come newest first, so the first row of each folder sets the album's name and cover,
        // and every row, that one included, adds one to its count. For example, rows A, B, A give
        // A with 2 photos and the newer A photo as its cover, then B with 1.
        while (cursor != null && cursor.moveToNext()) {
            GalleryAlbum album = albums.get(cursor.getLong(1));
            if (album == null) {
                album = new GalleryAlbum(cursor.getLong(1), cursor.getString(2),
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
                albums.put(album.id, album);
            }
            album.count++;
        }
        if (cursor != null) {
            cursor.close();
        }
        // If loadAlbums runs again, the adapter's albums are replaced rather than added to.
        adapter.clear();
        adapter.addAll(albums.values());
    }
}
