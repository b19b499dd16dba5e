/*
 * Rows are built for the catalog items that the base adapter holds. replaceItems and addItems pass
 * a first page or a later page to it. Each bind fills the holder's views, loads the icon through
 * the activity's image loader and sends taps to the CatalogView.
 */
package app.newsfeed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.api.model.VKApiCatalog;
import com.welvevik.reader.R;

import java.util.ArrayList;

import adapter.BaseListAdapter;
import image.ImageLoader;

/**
 * The apps catalog's rows: an app's icon, its title and its genre; a tap goes to the CatalogView.
 */
public class CatalogPresenter extends BaseListAdapter<VKApiCatalog, CatalogPresenter.AppHolder> {

    /**
     * Finds the three views once per row view, so binding does no lookups.
     */
    static class AppHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView genre;

        AppHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            genre = (TextView) view.findViewById(R.id.subtitle);
        }
    }

    private final ImageLoader imageLoader;
    private final CatalogView view;

    public CatalogPresenter(FragmentActivity activity, CatalogView view) {
        this.imageLoader = ImageLoader.getInstance(activity);
        this.view = view;
    }

    /** The first page. */
    public void replaceItems(ArrayList<VKApiCatalog> apps) {
        setItems(apps);
    }

    /** A next page. */
    public void addItems(ArrayList<VKApiCatalog> apps) {
        appendItems(apps);
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_plain_row, parent, false));
    }

    @Override
    public void onBindViewHolder(AppHolder holder, int position) {
        final VKApiCatalog app = getItem(position);
        holder.title.setText(app.getTitle());
        holder.genre.setText(app.getGenre());
        // The 75-pixel icon is loaded with the default image as its placeholder.
        imageLoader.loadImage(app.getIcon_75(), holder.icon, R.drawable.bg_default_image);
        // The listener is set again on every bind and captures this position's app, so a recycled
        // row reports its current item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.onAppClick(app);
            }
        });
    }
}
