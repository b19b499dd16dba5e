/*
 * The adapter keeps its own list of users: setItems replaces it and addItems appends to it. Each
 * bind checks the user against the "today" Calendar through isToday and nextAge. That Calendar is
 * taken in the constructor, where null means the current time, and it can be replaced through
 * updateCalendar, which stores a copy. Clicks reach the listener through the user last bound to
 * each holder.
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

import com.vk.sdk.api.model.VKApiUserFull;
import com.welvevik.reader.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import image.ImageLoader;

/**
 * Rows of friends with their birthdays: photo, name and the date ("5 March", with the age the
 * friend turns when the birth year is known). Birthdays that fall on the adapter's "today" are
 * drawn in the highlight colour and say "Today".
 */
public class BirthdaysAdapter extends BaseAdapter2<BirthdaysAdapter.BirthdayHolder> {

    /** Told which friend's row was tapped. */
    public interface OnUserClickListener {
        void onUserClick(VKApiUserFull user);
    }

    /**
     * Used to inflate rows, read strings and colours, and get the image loader.
     */
    private final FragmentActivity activity;
    private final OnUserClickListener listener;
    /**
     * A resolved colour value, not a resource id, since it goes straight to setTextColor.
     */
    private final int highlightColor;
    private final List<VKApiUserFull> items = new ArrayList<>();
    private Calendar today;

    public BirthdaysAdapter(FragmentActivity activity, OnUserClickListener listener, int highlightColor, Calendar today) {
        this.activity = activity;
        this.listener = listener;
        this.highlightColor = highlightColor;
        // The given Calendar is kept as it is here, unlike updateCalendar, which stores a clone.
        this.today = today != null ? today : Calendar.getInstance();
    }

    /** Sets the day that counts as today, for the highlight and the ages. */
    public void updateCalendar(Calendar calendar) {
        // A null calendar keeps the current day. Rows already bound keep their look until they are
        // bound again.
        if (calendar != null) {
            today = (Calendar) calendar.clone();
        }
    }

    public void setItems(ArrayList<VKApiUserFull> users) {
        items.clear();
        // A null list leaves the adapter empty.
        if (users != null) {
            items.addAll(users);
        }
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<VKApiUserFull> users) {
        if (users == null || users.isEmpty()) {
            return;
        }
        // New rows start after the old ones: with 10 rows, adding 5 notifies positions 10 to 14.
        int start = items.size();
        items.addAll(users);
        notifyItemRangeInserted(start, users.size());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public BirthdayHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BirthdayHolder(LayoutInflater.from(activity).inflate(R.layout.list_item_birthday, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BirthdayHolder holder, int position) {
        holder.bind(items.get(position));
    }

    /** True when the user's birthday (month 1-12, day) is the adapter's today. */
    boolean isToday(VKApiUserFull user) {
        // Calendar.MONTH is 0-based, so March gives 2, and 2+1 = 3 matches bMonth 3.
        return user.bMonth == today.get(Calendar.MONTH) + 1 && user.bDay == today.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The age the user turns on the next birthday, counted from today; 0 when the birth year is
     * not known. The birth date string is "D.M.YYYY" (the year may be missing).
     */
    int nextAge(VKApiUserFull user) {
        if (user.bdate == null) {
            return 0;
        }
        // "5.3.1990" splits to three parts. "5.3", which has no year, gives two parts and age 0.
        String[] parts = user.bdate.split("\\.");
        if (parts.length < 3) {
            return 0;
        }
        int year;
        try {
            year = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return 0;
        }
        int age = today.get(Calendar.YEAR) - year;
        int month = today.get(Calendar.MONTH) + 1;
        int day = today.get(Calendar.DAY_OF_MONTH);
        // With birth date 5.3.1990 and today 10 March 2024, age is 34 and the birthday has passed,
        // so the result is 35. On 5 March itself, passed is false and the result is 34, the age
        // turned that day.
        boolean passed = user.bMonth < month || (user.bMonth == month && user.bDay < day);
        return passed ? age + 1 : age;
    }

    class BirthdayHolder extends RecyclerView.ViewHolder {
        private final ImageView avatar;
        private final TextView name;
        private final TextView date;
        private VKApiUserFull user;

        BirthdayHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.birthday_avatar);
            name = view.findViewById(R.id.birthday_name);
            date = view.findViewById(R.id.birthday_date);
            // The listener is set once per holder and reads the user field, so a recycled row
            // reports the user bound last.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user != null && listener != null) {
                        listener.onUserClick(user);
                    }
                }
            });
        }

        void bind(VKApiUserFull user) {
            this.user = user;
            name.setText(FriendsAdapter.displayName(user));

            String when;
            if (isToday(user)) {
                when = activity.getString(R.string.label_birthday_today);
                date.setTextColor(highlightColor);
            } else {
                String[] months = DateFormatSymbols.getInstance().getMonths();
                // Month names come from the default locale. A month outside 1-12 gives "", and
                // trim then turns "5 " into "5".
                String month = user.bMonth >= 1 && user.bMonth <= 12 ? months[user.bMonth - 1] : "";
                when = (user.bDay + " " + month).trim();
                // The normal colour is reset here because a recycled holder may still carry the
                // highlight.
                date.setTextColor(activity.getResources().getColor(R.color.list_secondary_text));
            }
            int age = nextAge(user);
            // Age 0 means the year is unknown, so only the date is shown.
            if (age > 0) {
                when = activity.getString(R.string.label_birthday_with_age, when, age);
            }
            date.setText(when);

            ImageLoader.getInstance(activity).displayImage(FriendsAdapter.photoOf(user), avatar, R.drawable.bg_default_image);
        }
    }
}
