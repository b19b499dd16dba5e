/*
 * Shows the stickers of one product in a five-column grid, loaded from a cursor.
 * `createWithProduct` puts the product id into the arguments bundle. `onViewCreated` reads the id
 * back and passes it in a new bundle to loader 0. `onCreateLoader` builds the query for that id,
 * and `onLoadFinished` turns each cursor row into a `StickerItem` for a `StickerGridItems`
 * adapter. The flipper stays on child 1 until rows arrive, then switches to child 0, and taps on
 * available items go to the listener.
 */
package emoticon.picker;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ViewFlipper;

import androidx.loader.app.LoaderManager;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.storage.manager.EmoticonCursorReader;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import java.util.ArrayList;

import app.newsfeed.StickerGridItems;
import app.ui.fragment.BaseFragment;
import androidx.loader.content.Loader;
import sticker.callback.EmoticonSelectionListener;
import util.LoaderFactory;

public final class EmoticonGridFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private GridView gridView;
    private ViewFlipper flipper;
    private EmoticonSelectionListener listener;
    private int productId;

    public EmoticonGridFragment() {
    }

    /**
     * The product id travels through the arguments bundle under "arg_product_id", where
     * `onViewCreated` reads it back, while the listener is stored only as an instance field.
     */
    static EmoticonGridFragment createWithProduct(int productId, EmoticonSelectionListener listener) {
        EmoticonGridFragment fragment = new EmoticonGridFragment();
        fragment.setListener(listener);

        Bundle extras = new Bundle();
        extras.putInt("arg_product_id", productId);
        fragment.setArguments(extras);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emoticon_grid, container, false);
    }

    public void setListener(EmoticonSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        flipper = view.findViewById(R.id.recent_emoticon_flipper);
        gridView = view.findViewById(R.id.emoticon_list_grid);

        Bundle extras = getArguments();
        // Falls back to -1 when the arguments lack the key.
        productId = extras.getInt("arg_product_id", -1);

        // Child 1 stays visible unless `onLoadFinished` receives at least one row and switches to
        // child 0.
        flipper.setDisplayedChild(1);

        Bundle bundle = new Bundle();
        bundle.putInt("arg_product_id", productId);
        // Loader id 0 is the only id that `onCreateLoader` and `onLoadFinished` handle, and the
        // bundle hands the product id to `onCreateLoader`.
        initLoader2(0, bundle, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StickerGridItems.StickerItem item = (StickerGridItems.StickerItem) parent.getAdapter().getItem(position);
        // Taps on items whose `available` flag is false are ignored, as are all taps while no
        // listener is set.
        if (listener != null && item.available) {
            listener.onStickerSelected(item);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        // Any id other than 0 yields a null loader.
        switch (id) {
            case 0:
                try {
                    // If `queryByProductId` throws `ExceptionWithErrorCode`, the exception is
                    // caught and `loader` stays null.
                    loader = LoaderFactory.createCursorLoader(TheApp.getInstance(), EmoticonCursorReader.queryByProductId(args.getInt("arg_product_id")));
                } catch (ExceptionWithErrorCode e) {
                }
                break;

        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 0:
                // A null cursor, or one with no rows, leaves the view as it was: child 1 shown and
                // no adapter set.
                if (cursor != null && cursor.moveToFirst()) {
                    ArrayList<StickerGridItems.StickerItem> list = new ArrayList<>();
                    do {
                        StickerGridItems.StickerItem item = new StickerGridItems.StickerItem();
                        item.id = EmoticonCursorReader.readId(cursor);
                        item.title = EmoticonCursorReader.readTitle(cursor);
                        item.previewUrl = EmoticonCursorReader.readPreviewUrl(cursor);
                        item.imageUrl = EmoticonCursorReader.readImageUrl(cursor);
                        item.available = EmoticonCursorReader.readAvailable(cursor);

                        list.add(item);
                    } while (cursor.moveToNext());

                    if (list.isEmpty()) {
                        flipper.setDisplayedChild(1);
                    } else {
                        flipper.setDisplayedChild(0);

                        // The column count, click listener and a new adapter are set on every
                        // finished load, so a reload replaces the previous adapter and its items.
                        gridView.setNumColumns(5);
                        gridView.setOnItemClickListener(this);
                        StickerGridItems adapter = new StickerGridItems(getActivity());
                        adapter.setItems(list);

                        gridView.setAdapter(adapter);
                    }
                }
                break;

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
