/*
 * Extends the text rows of TextListAdapter with a 40 dp square image to the left of each text,
 * where the image URL at index i pairs with item i.
 */
package app.newsfeed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvevik.reader.R;

import java.util.ArrayList;
import java.util.List;

import image.ImageLoader;
import util.DisplayUtils;

/**
 * Rows of an image and a text for a list dialog, the image loaded from its URL.
 */
public class ImageListAdapter extends TextListAdapter {
    private final List<String> imageUrls = new ArrayList<>();

    public ImageListAdapter(Context context, boolean singleLine) {
        super(context, singleLine);
    }

    public void setItems(List<String> items, List<String> imageUrls) {
        this.imageUrls.clear();
        // The URLs are copied into this adapter's own list, so later changes to the caller's list
        // do not shift the pairing.
        this.imageUrls.addAll(imageUrls);
        setItems(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            int size = DisplayUtils.dpToPx(40);
            ImageView image = new ImageView(context);
            row.addView(image, new LinearLayout.LayoutParams(size, size));
            // The text view comes from the parent adapter's row and sits at child 1; a reused row
            // is taken to be one built here, with the image at child 0.
            row.addView(super.getView(position, null, row));
        }
        ImageView image = (ImageView) row.getChildAt(0);
        ((TextView) row.getChildAt(1)).setText(getItem(position));
        // When there are fewer URLs than items, the extra rows get a null URL, which is passed to
        // the loader together with the default image.
        String url = position < imageUrls.size() ? imageUrls.get(position) : null;
        ImageLoader.getInstance(context).loadImage(url, image, R.drawable.bg_default_image);
        return row;
    }
}
