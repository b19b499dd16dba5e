package app.newsfeed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.api.model.VKApiUserFull;
import com.welvevik.reader.R;
import com.welvevik.vkfree.commands.GetFriendsStatusCommand;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import api.IntentFactory;
import image.ImageLoader;

/**
 * Rows of users: photo, name, online mark and a second line (online, or the user's status). The
 * mode decides what a row offers:
 * <ul>
 * <li>{@link #MODE_PLAIN}: a tap opens the user; with actions shown, a button writes to the user;</li>
 * <li>{@link #MODE_REMOVE}: a button removes the user from the list's subject (unban, unhide,
 * ...), reported through {@link UserSelectionListener#onUserSelected};</li>
 * <li>{@link #MODE_FORWARD}: picking a user to forward to; a first row leads away from the picker;</li>
 * <li>{@link #MODE_MULTI_SELECT}: rows carry check boxes, a tap checks or unchecks the user.</li>
 * </ul>
 * Search screens may also switch check boxes on through {@link #setSelectionMode}.
 */
public class FriendsAdapter extends BaseAdapter2<RecyclerView.ViewHolder> implements ItemAdapter {

    public static final int MODE_PLAIN = 0;
    public static final int MODE_REMOVE = 1;
    public static final int MODE_FORWARD = 2;
    public static final int MODE_MULTI_SELECT = 3;

    private static final int TYPE_USER = 0;
    private static final int TYPE_HEADER = 1;

    /**
     * What the rows report. Screens name the same events differently, so each event has its
     * names chained: the adapter calls the first, whose default passes the call on to the next.
     * A screen overrides the one name it uses.
     */
    public interface UserSelectionListener {

        /** A tap on a user (outside check-box selection). */
        default void onUserClicked(VKApiUserFull user) {
            onUserClick(user);
        }

        default void onUserClick(VKApiUserFull user) {
            onProfileOpen(user);
        }

        default void onProfileOpen(VKApiUserFull user) {
        }

        /** A long press on a user. */
        default void onUserLongClicked(VKApiUserFull user) {
            onUserLongClick(user);
        }

        default void onUserLongClick(VKApiUserFull user) {
        }

        /** The number of checked users changed. */
        default void onSelectionCountChanged(int counter) {
            onCountChanged(counter);
        }

        default void onCountChanged(int count) {
        }

        /** All checks were dropped. */
        default void onClearSelection() {
            onSelectionCleared();
        }

        default void onSelectionCleared() {
        }

        /** A tap on the row at the position. */
        default void onPositionClicked(int position) {
        }

        /** The row's button was tapped in {@link #MODE_REMOVE}. */
        default void onUserSelected(VKApiUserFull user) {
        }

        /** The adapter position of the row just tapped. */
        default void onPositionChanged(int position) {
        }

        /** The first row of {@link #MODE_FORWARD} was tapped. */
        default void onHeaderClicked() {
        }
    }

    /** Orders the selected users by id; kept with the set when it is saved. */
    private static class IdComparator implements Comparator<VKApiUserFull>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(VKApiUserFull a, VKApiUserFull b) {
            return Integer.compare(a.id, b.id);
        }
    }

    private final FragmentActivity activity;
    private final LayoutInflater inflater;
    private final UserSelectionListener listener;
    private final boolean extraPadding;
    private final boolean showActions;
    private final ImageLoader imageLoader;
    private final int accentColor;
    /** Tints a pressed row; 0 keeps the theme's pressed look. */
    private final int overlayColor;
    private final int mode;

    private final List<VKApiUserFull> items = new ArrayList<>();
    /** The checked users by id, in the order they were checked. */
    private final Map<Integer, VKApiUserFull> selected = new LinkedHashMap<>();
    /** Friend id to where the friend is now (0 offline, 1 online, 2 online from a phone). */
    private final Map<Integer, Integer> statuses = new HashMap<>();
    private int selectionMode;
    private int offset;
    private int totalCount = -1;

    public FriendsAdapter(FragmentActivity activity, UserSelectionListener listener, boolean extraPadding,
                          boolean showActions, ImageLoader imageLoader, int mode) {
        this(activity, listener, extraPadding, showActions, imageLoader, themeAccent(activity), 0, mode);
    }

    /** overlayColor tints a row while it is pressed. */
    public FriendsAdapter(FragmentActivity activity, UserSelectionListener listener, boolean extraPadding,
                          boolean showActions, int overlayColor, int mode) {
        this(activity, listener, extraPadding, showActions, null, themeAccent(activity), overlayColor, mode);
    }

    /** A plain list without row buttons, e.g. search results; statusColor marks who is online. */
    public FriendsAdapter(FragmentActivity activity, UserSelectionListener listener, boolean extraPadding, int statusColor) {
        this(activity, listener, extraPadding, false, null, statusColor, 0, MODE_PLAIN);
    }

    private FriendsAdapter(FragmentActivity activity, UserSelectionListener listener, boolean extraPadding,
                           boolean showActions, ImageLoader imageLoader, int accentColor, int overlayColor, int mode) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.listener = listener;
        this.extraPadding = extraPadding;
        this.showActions = showActions;
        this.imageLoader = imageLoader != null ? imageLoader : ImageLoader.getInstance(activity);
        this.accentColor = accentColor;
        this.overlayColor = overlayColor;
        this.mode = mode;
    }

    private static int themeAccent(Context context) {
        TypedValue value = new TypedValue();
        if (context != null && context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0xFF5181B8;
    }

    // ---- the list

    /** Replaces the users shown. */
    public void setItems(ArrayList<VKApiUserFull> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    /** Adds users after the ones shown (the next page). */
    public void addItems(ArrayList<VKApiUserFull> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        int start = getHeaderCount() + items.size();
        items.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    /** The same as {@link #addItems}. */
    public void appendItems(ArrayList<VKApiUserFull> data) {
        addItems(data);
    }

    /** Removes every row of the user with this id (and forgets a check on it). */
    public void removeItem(int id) {
        boolean changed = false;
        for (Iterator<VKApiUserFull> i = items.iterator(); i.hasNext(); ) {
            if (i.next().id == id) {
                i.remove();
                changed = true;
            }
        }
        if (selected.remove(id) != null && listener != null) {
            listener.onSelectionCountChanged(selected.size());
        }
        if (changed) {
            notifyDataSetChanged();
        }
    }

    /** Empties the list, the checks and the paging state. */
    public void clear() {
        items.clear();
        offset = 0;
        totalCount = -1;
        boolean hadSelection = !selected.isEmpty();
        selected.clear();
        notifyDataSetChanged();
        if (hadSelection && listener != null) {
            listener.onClearSelection();
        }
    }

    /** How many results of a paged search have been asked for so far. */
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /** The number of results a paged search reported in all; -1 while unknown. */
    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Where each friend is now (id to 0 offline, 1 online, 2 online from a phone): the online
     * marks of the rows follow it; users it doesn't name keep theirs.
     */
    public void setFriendsStatus(GetFriendsStatusCommand.ParcelableFriendsMap friendsStatus) {
        statuses.clear();
        if (friendsStatus != null) {
            statuses.putAll(friendsStatus);
            for (VKApiUserFull user : items) {
                Integer status = friendsStatus.get(user.id);
                if (status != null) {
                    user.online = status > 0;
                }
            }
        }
        notifyDataSetChanged();
    }

    // ---- selection

    @Override
    public void setSelectionMode(int mode) {
        if (selectionMode != mode) {
            selectionMode = mode;
            notifyDataSetChanged();
        }
    }

    /** A count of 0 drops every check; the adapter keeps the checks itself otherwise. */
    @Override
    public void setSelectedCount(int count) {
        if (count == 0 && !selected.isEmpty()) {
            selected.clear();
            notifyDataSetChanged();
            if (listener != null) {
                listener.onClearSelection();
            }
        }
    }

    /** The checked users, ordered by id. */
    public TreeSet<VKApiUserFull> getSelected() {
        TreeSet<VKApiUserFull> result = new TreeSet<>(new IdComparator());
        result.addAll(selected.values());
        return result;
    }

    /** Checks exactly these users (e.g. after the screen was recreated). */
    public void setSelected(TreeSet<VKApiUserFull> users) {
        selected.clear();
        if (users != null) {
            for (VKApiUserFull user : users) {
                selected.put(user.id, user);
            }
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionCountChanged(selected.size());
        }
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /** The checked users in the order they were checked. */
    public ArrayList<VKApiUserFull> getSelectedUsers() {
        return new ArrayList<>(selected.values());
    }

    private boolean isCheckable() {
        return mode == MODE_MULTI_SELECT || selectionMode != 0;
    }

    private void toggle(VKApiUserFull user) {
        if (selected.remove(user.id) == null) {
            selected.put(user.id, user);
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionCountChanged(selected.size());
        }
    }

    // ---- RecyclerView.Adapter

    private int getHeaderCount() {
        return mode == MODE_FORWARD ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position < getHeaderCount() ? TYPE_HEADER : TYPE_USER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = inflater.inflate(R.layout.list_item_friends_header, parent, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onHeaderClicked();
                    }
                }
            });
            return new RecyclerView.ViewHolder(view) {
            };
        }
        return new UserHolder(inflater.inflate(R.layout.list_item_friend, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserHolder) {
            ((UserHolder) holder).bind(items.get(position - getHeaderCount()));
        }
    }

    private class UserHolder extends RecyclerView.ViewHolder {
        private final ImageView avatar;
        private final ImageView onlineMark;
        private final TextView name;
        private final TextView info;
        private final ImageView action;
        private final CheckBox check;
        private VKApiUserFull user;

        UserHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.friend_avatar);
            onlineMark = view.findViewById(R.id.friend_online);
            name = view.findViewById(R.id.friend_name);
            info = view.findViewById(R.id.friend_info);
            action = view.findViewById(R.id.friend_action);
            check = view.findViewById(R.id.friend_check);

            int padding = view.getResources().getDimensionPixelSize(
                    extraPadding ? R.dimen.list_row_padding_wide : R.dimen.list_row_padding);
            view.setPadding(padding, view.getPaddingTop(), padding, view.getPaddingBottom());
            onlineMark.setColorFilter(accentColor);
            if (overlayColor != 0) {
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[]{android.R.attr.state_pressed},
                        new ColorDrawable((overlayColor & 0x00FFFFFF) | 0x33000000));
                background.addState(new int[]{}, new ColorDrawable(0));
                view.setBackground(background);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user == null || listener == null && !isCheckable()) {
                        return;
                    }
                    if (listener != null) {
                        listener.onPositionChanged(getAdapterPosition());
                    }
                    if (isCheckable()) {
                        toggle(user);
                    } else {
                        listener.onUserClicked(user);
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (user == null || listener == null) {
                        return false;
                    }
                    listener.onUserLongClicked(user);
                    return true;
                }
            });
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user == null) {
                        return;
                    }
                    if (mode == MODE_REMOVE) {
                        if (listener != null) {
                            listener.onUserSelected(user);
                        }
                    } else {
                        activity.startActivity(IntentFactory.createUserChatIntent(user));
                    }
                }
            });
        }

        void bind(VKApiUserFull user) {
            this.user = user;
            name.setText(displayName(user));

            if (user.online) {
                Integer status = statuses.get(user.id);
                info.setText(status != null && status == 2 ? R.string.label_user_online_mobile : R.string.label_user_online);
                info.setTextColor(accentColor);
                info.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(user.status)) {
                info.setText(user.status);
                info.setTextColor(name.getResources().getColor(R.color.list_secondary_text));
                info.setVisibility(View.VISIBLE);
            } else {
                info.setVisibility(View.GONE);
            }
            onlineMark.setVisibility(user.online ? View.VISIBLE : View.GONE);

            imageLoader.displayImage(photoOf(user), avatar, R.drawable.bg_default_image);

            if (mode == MODE_REMOVE) {
                action.setImageResource(R.drawable.ic_list_remove);
                action.setContentDescription(action.getResources().getString(R.string.label_remove));
                action.setVisibility(View.VISIBLE);
            } else if (mode == MODE_PLAIN && showActions && !isCheckable()) {
                action.setImageResource(R.drawable.ic_list_message);
                action.setContentDescription(action.getResources().getString(R.string.label_write_message));
                action.setVisibility(View.VISIBLE);
            } else {
                action.setVisibility(View.GONE);
            }

            if (isCheckable()) {
                check.setVisibility(View.VISIBLE);
                check.setChecked(selected.containsKey(user.id));
            } else {
                check.setVisibility(View.GONE);
            }
        }
    }

    static String displayName(VKApiUserFull user) {
        if (!TextUtils.isEmpty(user.first_name) || !TextUtils.isEmpty(user.last_name)) {
            String first = user.first_name != null ? user.first_name : "";
            String last = user.last_name != null ? user.last_name : "";
            return (first + " " + last).trim();
        }
        return user.full_name != null ? user.full_name : "";
    }

    /** The 100 px photo, else the 50 px one, else the 200 px one; null without a photo. */
    static String photoOf(VKApiUserFull user) {
        if (user.photo_100 != null) {
            return user.photo_100;
        }
        return user.photo_50 != null ? user.photo_50 : user.photo_200;
    }
}
