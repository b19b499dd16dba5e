/*
 * Holds the saved links in one list: setItems replaces it, addItems extends it at the end and
 * update prunes it by URL, and each change is reported to the list. Each holder binds one article,
 * showing the title, the site that siteOf takes from its URL, and a one-letter tile from that
 * site. The constructor flags fix, for the whole adapter, which of the tile, site and action
 * button show. Taps on the row and on its button go to the listener with the bound article.
 */
package app.newsfeed;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.api.model.VKApiArticle;
import com.welvevik.reader.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Rows of saved links and articles: a tile with the site's first letter, the title and the site's
 * address. A tap opens the link; the row's button takes it off the saved list (the listener sends
 * the request, and {@link #update} drops the row once it is done).
 */
public class LinksAdapter extends BaseAdapter2<LinksAdapter.LinkHolder> {

    private final FragmentActivity activity;
    private final LinkClickListener listener;
    private final boolean showIcon;
    private final boolean showUrl;
    private final boolean showAction;
    private final List<VKApiArticle> items = new ArrayList<>();

    public LinksAdapter(FragmentActivity activity, LinkClickListener listener, boolean showIcon, boolean showUrl,
                        boolean showAction) {
        this.activity = activity;
        this.listener = listener;
        this.showIcon = showIcon;
        this.showUrl = showUrl;
        this.showAction = showAction;
    }

    public void setItems(List<VKApiArticle> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addItems(List<VKApiArticle> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        // The new rows start where the old ones ended; e.g. with 10 rows, adding 5 inserts
        // positions 10 to 14.
        int start = items.size();
        items.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    /**
     * The action on the link with this URL is done: it is no longer saved, so its row goes.
     */
    public void update(String url) {
        boolean changed = false;
        for (Iterator<VKApiArticle> i = items.iterator(); i.hasNext(); ) {
            // Every row with this URL is removed, duplicates included; TextUtils.equals also
            // matches a null URL against articles whose URL is null.
            if (TextUtils.equals(i.next().url, url)) {
                i.remove();
                changed = true;
            }
        }
        if (changed) {
            // The removed rows may be scattered, so the whole list is refreshed, and only when
            // something was removed.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public LinkHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LinkHolder(LayoutInflater.from(activity).inflate(R.layout.list_item_link, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LinkHolder holder, int position) {
        holder.bind(items.get(position));
    }

    /** "example.com" for "https://www.example.com/a"; the URL itself when it has no host. */
    static String siteOf(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // A URL without a scheme, such as "example.com/a", parses with no host, so it is shown as
        // given.
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return url;
        }
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    class LinkHolder extends RecyclerView.ViewHolder {
        private final TextView icon;
        private final TextView title;
        private final TextView site;
        private final ImageView action;
        private VKApiArticle article;

        LinkHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.link_icon);
            title = view.findViewById(R.id.link_title);
            site = view.findViewById(R.id.link_url);
            action = view.findViewById(R.id.link_action);

            // The flags are final for the adapter, so each holder sets visibility once rather than
            // on every bind.
            icon.setVisibility(showIcon ? View.VISIBLE : View.GONE);
            site.setVisibility(showUrl ? View.VISIBLE : View.GONE);
            action.setVisibility(showAction ? View.VISIBLE : View.GONE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The article stays null until the holder is first bound, and the listener may
                    // be null, so such taps do nothing.
                    if (article != null && listener != null) {
                        listener.onArticleClicked(article);
                    }
                }
            });
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (article != null && listener != null) {
                        listener.onArticleAction(article);
                    }
                }
            });
        }

        void bind(VKApiArticle article) {
            this.article = article;
            title.setText(article.getTitle());
            String host = siteOf(article.url);
            site.setText(host);
            // The tile shows the site's first character upper-cased in the default locale, e.g.
            // "E" for "example.com", and stays empty when there is no site.
            icon.setText(host.isEmpty() ? "" : host.substring(0, 1).toUpperCase(Locale.getDefault()));
        }
    }
}
