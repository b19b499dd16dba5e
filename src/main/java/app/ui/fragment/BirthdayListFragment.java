/*
 * Lists users whose birthdays are read from NewsStorage for the current day and month, each placed
 * under a today or a next-birthdays section header. A normal load starts a birthday request
 * through the command receiver. When its result comes in, convertData ignores the response and
 * rebuilds the list from the local database through getItems2. While reading rows, getItems2
 * builds a header list with one entry per user and hands it to the ItemSelection that the section
 * decoration draws from.
 */
package app.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.storage.manager.NewsStorage;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKUsersArray;

import api.ApiRequests;
import api.IntentFactory;
import util.IoUtils;
import util.Logger;

import app.newsfeed.BaseAdapter2;
import app.newsfeed.BirthdaysAdapter;
import app.newsfeed.ItemSelection;

import decoration.ListDecoration;
import decoration.ListDecorationBuilder;

import java.util.ArrayList;
import java.util.Calendar;

public class BirthdayListFragment extends RecyclerListFragment<VKUsersArray> {
    /**
     * Section headers, one per user in list order. Stays null until onActivityCreated, so headers
     * built before then are dropped.
     */
    private ItemSelection birthdayHeaders;
    private ListDecoration sectionDecoration;

    public static BirthdayListFragment newInstance() {
        BirthdayListFragment fragment = new BirthdayListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPlaybackStarted() {
        // do not load more
    }

    @Override
    protected void onDataLoaded(Object items) {
        ((BirthdaysAdapter) adapter).setItems((ArrayList<VKApiUserFull>) items);
    }

    @Override
    protected void onMoreDataLoaded(Object items) {
        ((BirthdaysAdapter) adapter).addItems((ArrayList<VKApiUserFull>) items);
    }

    @Override
    protected BaseAdapter2 createAdapter() {
        BaseAdapter2 birthdaysAdapter = new BirthdaysAdapter(getActivity(),
                userSelectListener,
                getStatusColor(),
                Calendar.getInstance());

        return birthdaysAdapter;
    }

    @Override
    protected String getEmptyMessage() {
        return TheApp.getContext().getString(R.string.label_no_birthdays);
    }

    @Override
    public String getMoreRequestTag() {
        return null;
    }

    /**
     * A forced load starts no request and returns null. Otherwise the value returned by
     * ApiRequests.loadBirthdays for the new request is passed back.
     */
    @Override
    public String getMainRequestTag(boolean force) {
        if (force) {
            return null;
        } else {
            return ApiRequests.loadBirthdays(null, commandReceiver);
        }
    }

    /**
     * The server response is not used; the list always comes from the database rows that getItems2
     * reads.
     */
    @Override
    protected ArrayList<VKApiUserFull> convertData(VKUsersArray result) {
        return getItems2();
    }

    @Override
    protected ArrayList<VKApiUserFull> getItems2() {
        ArrayList<VKApiUserFull> users = new ArrayList<>();

        Cursor cursor = null;
        try {
            ArrayList<String> headers = new ArrayList<>();

            // One Calendar instance is given to the adapter and used for the query, so both work
            // from the same current date.
            Calendar calendar = Calendar.getInstance();
            ((BirthdaysAdapter) adapter).updateCalendar(calendar);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);

            cursor = NewsStorage.queryBirthdays(day, month);
            // Calendar months are zero-based, birthday months are not
            month = month + 1;
            if (cursor != null && cursor.moveToFirst()) {
                Logger.logValue(128, "LoadCursorAsyncTask from database, count", cursor.getCount());

                String headerToday = TheApp.getContext().getString(R.string.today);
                String headerNext = TheApp.getContext().getString(R.string.next_birthdays);

                do {
                    VKApiUserFull user = NewsStorage.readUser(cursor);
                    users.add(user);

                    // On 5 March MONTH is 2, so the query gets (5, 2) and month then becomes 3. A
                    // user with bMonth 3 and bDay 5 gets the today header, and every other row
                    // gets the next-birthdays header.
                    if (user.bMonth == month && user.bDay == day) {
                        headers.add(headerToday);
                    } else {
                        headers.add(headerNext);
                    }

                } while (cursor.moveToNext());
            }

            // headers holds one entry per user, in the same order as users. It reaches the
            // decoration only through this shared selection.
            if (birthdayHeaders != null) {
                birthdayHeaders.setHeaders(headers);
            }
        } finally {
            // The cursor is closed whether reading finishes or throws.
            IoUtils.closeQuietly(cursor);
        }

        return users;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The selection is shared by reference: the decoration built here reads from it, and
        // getItems2 later fills it with headers.
        birthdayHeaders = new ItemSelection();
        sectionDecoration = new ListDecorationBuilder()
                .setAdapter(adapter)
                .setRecyclerView(recyclerView)
                .setItemSelection(birthdayHeaders)
                .build();
        recyclerView.addItemDecoration(sectionDecoration);
    }

    @Override
    public void reload() {
        super.reload();
    }

    @Override
    protected boolean isToolbarShownOnCreate() {
        return true;
    }

    @Override
    protected boolean shouldShowContentOnEmpty() {
        return true;
    }

    /**
     * Opens the profile of the tapped user.
     */
    private BirthdaysAdapter.OnUserClickListener userSelectListener = new BirthdaysAdapter.OnUserClickListener() {
        @Override
        public void onUserClick(VKApiUserFull user) {
            Intent intent = IntentFactory.createProfileIntent(user);
            startActivity(intent);
        }
    };

}
