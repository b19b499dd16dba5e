package com.welvevik.vkfree.storage.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vk.sdk.api.model.VKApiUserFull;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The signed-in account's friends as last loaded, in the order the API gave them (most important
 * first), for the friend lists, the friend search and the birthdays.
 */
public class NewsStorage {
    /** How many days from the given one the birthdays list covers (the given day included). */
    private static final int BIRTHDAY_DAYS = 7;

    private static final String COLUMNS = "SELECT user FROM friends WHERE account_id=?";

    /**
     * Stores the account's whole friend list in the given order, replacing the one stored. Users
     * not parsed from the API's JSON are skipped.
     */
    public static void saveFriends(List<? extends VKApiUserFull> friends) {
        SQLiteDatabase db = CacheDatabase.get();
        int account = CacheDatabase.currentAccount();
        db.beginTransaction();
        try {
            db.delete("friends", "account_id=?", new String[]{String.valueOf(account)});
            int position = 0;
            for (VKApiUserFull friend : friends) {
                JSONObject json = friend.fields;
                if (json == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("account_id", account);
                values.put("user_id", json.optInt("id"));
                values.put("position", position++);
                values.put("search", (json.optString("first_name") + " " + json.optString("last_name"))
                        .toLowerCase(Locale.getDefault()));
                values.put("sex", json.optInt("sex"));
                values.put("online", json.optInt("online"));
                // bdate is "D.M" or "D.M.YYYY"; 0 when not shown
                int day = 0;
                int month = 0;
                String[] bdate = json.optString("bdate").split("\\.");
                if (bdate.length >= 2) {
                    try {
                        day = Integer.parseInt(bdate[0]);
                        month = Integer.parseInt(bdate[1]);
                    } catch (NumberFormatException ignored) {
                        day = 0;
                        month = 0;
                    }
                }
                values.put("bdate_day", day);
                values.put("bdate_month", month);
                values.put("user", json.toString());
                db.insertWithOnConflict("friends", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** All friends of the given sex (-1 for any), in stored order. */
    public static Cursor queryFriends(int sex) {
        return query("", sex, new ArrayList<String>());
    }

    /** The friends online now, of the given sex (-1 for any), in stored order. */
    public static Cursor queryOnlineFriends(int sex) {
        return query(" AND online=1", sex, new ArrayList<String>());
    }

    /** The most important friends first (the API's order), of the given sex (-1 for any). */
    public static Cursor queryImportantFriends(int sex) {
        return query("", sex, new ArrayList<String>());
    }

    /** Friends whose name contains the text (any case), of the given sex (-1 for any). */
    public static Cursor queryFriends(String constraint, int sex) {
        ArrayList<String> args = new ArrayList<>();
        String text = constraint == null ? "" : constraint.trim().toLowerCase(Locale.getDefault());
        args.add("%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        return query(" AND search LIKE ? ESCAPE '\\'", sex, args);
    }

    /**
     * Friends whose birthday falls on the given day (month counted from 0, as Calendar does) or
     * in the days after it, soonest first.
     */
    public static Cursor queryBirthdays(int day, int month) {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, day);
        StringBuilder where = new StringBuilder(" AND (");
        ArrayList<String> args = new ArrayList<>();
        for (int i = 0; i < BIRTHDAY_DAYS; i++) {
            if (i > 0) {
                where.append(" OR ");
            }
            where.append("(bdate_month=? AND bdate_day=?)");
            args.add(String.valueOf(date.get(Calendar.MONTH) + 1));
            args.add(String.valueOf(date.get(Calendar.DAY_OF_MONTH)));
            date.add(Calendar.DAY_OF_MONTH, 1);
        }
        where.append(")");
        // days ahead of the given day: month*32+day grows through the year and wraps at its end
        int start = (month + 1) * 32 + day;
        args.add(0, String.valueOf(CacheDatabase.currentAccount()));
        args.add(String.valueOf(start));
        return CacheDatabase.get().rawQuery(COLUMNS + where
                        + " ORDER BY (bdate_month*32+bdate_day-?+416)%416, position",
                args.toArray(new String[0]));
    }

    /** The friend of the cursor's row (a row of the queries above). */
    public static VKApiUserFull readUser(Cursor cursor) {
        try {
            JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("user")));
            return (VKApiUserFull) new VKApiUserFull().parse(json);
        } catch (Exception e) {
            throw new IllegalStateException("damaged friend row", e);
        }
    }

    /** Forgets the friends stored for an account. */
    public static void clearUser(int userId) {
        CacheDatabase.deleteAccount("friends", userId);
    }

    private static Cursor query(String where, int sex, ArrayList<String> args) {
        args.add(0, String.valueOf(CacheDatabase.currentAccount()));
        if (sex != -1) {
            where += " AND sex=?";
            args.add(String.valueOf(sex));
        }
        return CacheDatabase.get().rawQuery(COLUMNS + where + " ORDER BY position",
                args.toArray(new String[0]));
    }
}
