/*
 * Shows a list of communities in a RecyclerView, one inflated row per entry of its own items list.
 * setItems replaces the whole list and redraws it, addItems appends a page with a range insert,
 * and indexOf plus remove let a caller find a community by id and drop its row. Each holder reads
 * the three show flags once, when it is created, to decide which views exist visibly. bind fills
 * the row and remembers the community, so that taps on the row and on its action button report
 * that community to the listener.
 */
package app.newsfeed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.api.model.VKApiCommunity;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.welvevik.reader.R;

import java.util.ArrayList;
import java.util.List;

import image.ImageLoader;

/**
 * Rows of communities: photo, name and a second line (the member count, or the kind of community
 * when the count is unknown). With the delete button shown, each row offers leaving the
 * community; what happens is up to the listener.
 */
public class CommunitiesAdapter extends BaseAdapter2<CommunitiesAdapter.CommunityHolder> {

    private final FragmentActivity activity;
    private final ListItemListener listener;
    private final boolean showPhoto;
    private final boolean showSubtitle;
    private final boolean showDelete;
    /**
     * The adapter keeps its own copy: setItems and addItems copy entries in, so later changes to
     * the caller's list do not reach the rows.
     */
    private final List<VKApiCommunityFull> items = new ArrayList<>();

    public CommunitiesAdapter(FragmentActivity activity, ListItemListener listener, boolean showPhoto,
                              boolean showSubtitle, boolean showDelete) {
        this.activity = activity;
        this.listener = listener;
        this.showPhoto = showPhoto;
        this.showSubtitle = showSubtitle;
        this.showDelete = showDelete;
    }

    public void setItems(List<VKApiCommunityFull> data) {
        // A null list leaves the adapter empty rather than failing.
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addItems(List<VKApiCommunityFull> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        // The size is taken before addAll so the notified range starts at the first new row: with
        // 20 rows and 10 added, rows 20 to 29 are inserted.
        int start = items.size();
        items.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    /** Removes the row at this index; an index outside the list is ignored. */
    public void remove(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        items.remove(index);
        notifyItemRemoved(index);
    }

    /** The index of the community with this id, or -1. */
    public int indexOf(int id) {
        // Linear scan that returns the first match, so with duplicate ids only the earliest row is
        // found.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public CommunityHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CommunityHolder(LayoutInflater.from(activity).inflate(R.layout.list_item_community, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CommunityHolder holder, int position) {
        holder.bind(items.get(position));
    }

    /** "12 members", or the kind of community when the count is 0. */
    String subtitleOf(VKApiCommunityFull community) {
        // Only a positive count uses the plural string, which receives the count both to pick the
        // plural form and to fill it in. A count of 0 or less falls through to the kind of
        // community.
        if (community.members_count > 0) {
            return activity.getResources().getQuantityString(R.plurals.community_members,
                    community.members_count, community.members_count);
        }
        switch (community.type) {
            case VKApiCommunity.Type.PAGE:
                return activity.getString(R.string.label_community_page);
            case VKApiCommunity.Type.EVENT:
                return activity.getString(R.string.label_community_event);
            // Any type other than page or event counts as a group; any nonzero is_closed selects
            // the closed-group label.
            default:
                return activity.getString(community.is_closed != 0
                        ? R.string.label_community_closed_group : R.string.label_community_group);
        }
    }

    class CommunityHolder extends RecyclerView.ViewHolder {
        private final ImageView photo;
        private final TextView name;
        private final TextView subtitle;
        private final ImageView action;
        /**
         * Set by bind and null before the first bind; the click handlers check it so early taps
         * are dropped.
         */
        private VKApiCommunityFull community;

        CommunityHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.community_photo);
            name = view.findViewById(R.id.community_name);
            subtitle = view.findViewById(R.id.community_subtitle);
            action = view.findViewById(R.id.community_action);

            // The flags are final, so visibility is decided once per holder and bind never has to
            // reset it.
            photo.setVisibility(showPhoto ? View.VISIBLE : View.GONE);
            subtitle.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);
            action.setVisibility(showDelete ? View.VISIBLE : View.GONE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (community != null && listener != null) {
                        listener.onCommunityClick(community);
                    }
                }
            });
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (community != null && listener != null) {
                        listener.onCommunityAction(community);
                    }
                }
            });
        }

        void bind(VKApiCommunityFull community) {
            this.community = community;
            name.setText(community.name);
            // With the subtitle hidden, its text is not set at all, which avoids building the
            // string.
            if (showSubtitle) {
                subtitle.setText(subtitleOf(community));
            }
            if (showPhoto) {
                // Prefers the 100 px photo, then the 50 px one, then the 200 px one, which is
                // passed on even when it is null too.
                String url = community.photo_100 != null ? community.photo_100
                        : community.photo_50 != null ? community.photo_50 : community.photo_200;
                ImageLoader.getInstance(activity).displayImage(url, photo, R.drawable.bg_default_image);
            }
        }
    }
}
