/*
 * Shows the photos of one device album in a three-column grid and picks the tapped one.
 * onCreateView queries MediaStore once for the album's image ids and turns each into a content Uri
 * in an ArrayAdapter. The adapter's cells are square ImageViews filled by the image loader. A
 * tapped Uri goes to PickerFragment.pick, which sets it as the activity's result and finishes.
 */
package fragments;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.welvevik.reader.R;

/** The photos of one of the device's albums, newest first; a tap picks one. */
public class PhotosFragment extends PickerFragment {
    private static final String ARG_ALBUM_ID = "arg.ALBUM_ID";

    /** For stories or not, a photo is picked the same way. */
    public static PhotosFragment newInstance(long albumId, boolean forStories) {
        PhotosFragment fragment = new PhotosFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ALBUM_ID, albumId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cell side is a third of the screen width, so three square cells fill a row: 1080
        // pixels give 360.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        final ArrayAdapter<Uri> adapter = new ArrayAdapter<Uri>(inflater.getContext(), 0) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled cell is reused as is; a new one is sized and cropped only when none
                // is given.
                ImageView image = (ImageView) view;
                if (image == null) {
                    image = new ImageView(getContext());
                    image.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                getImageLoader().displayImage(getItem(position).toString(), image, R.drawable.bg_default_image);
                return image;
            }
        };
        // Only the _ID column of images whose BUCKET_ID equals the album id, latest DATE_ADDED
        // first.
        Cursor cursor = inflater.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.BUCKET_ID + " = ?",
                new String[]{String.valueOf(requireArguments().getLong(ARG_ALBUM_ID))}, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor adds no photos and leaves the grid empty.
        while (cursor != null && cursor.moveToNext()) {
            adapter.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
        }
        if (cursor != null) {
            cursor.close();
        }
        GridView grid = new GridView(inflater.getContext());
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> pick(adapter.getItem(position)));
        return grid;
    }
}
