/*
 * Serves the app's local SQLite tables to Android content resolvers, routing each content URI to a
 * table through a static UriMatcher whose numeric codes steer every operation. Query, update and
 * delete turn the matched code into a SelectionBuilder naming a table and, for single-row URIs,
 * its id column, then add a condition on account_name taken from the current API session. Rows of
 * several accounts therefore share one table while each sees only its own. Insert stamps that same
 * column; profile rows get an empty value and skip the filter when read back. Three query codes
 * (per-day or per-month dialog statistics, overall totals and sticker search) bypass the builder
 * and run SQL assembled by hand. Insert, update and delete notify observers of the URI, and query
 * registers its cursors on that URI so they can refresh; onCreate must run first because every
 * method reads dbHelper.
 */
package com.welvevik.vkfree.storage;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import api.ApiRequests;
import util.Logger;
import util.SelectionBuilder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provider entry point; all public methods dispatch on the code returned by uriMatcher for the
 * incoming URI.
 */
public class VKProvider extends ContentProvider {

    /**
     * Assigned in onCreate and null before it; every database access in this class goes through
     * it.
     */
    private DatabaseHelper dbHelper;
    /**
     * Built once when the class loads and shared by every instance; it is only read after that, so
     * concurrent calls can use it without locking.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();

    /**
     * Used by delete and update. It re-matches the URI and returns a builder naming the table; for
     * single-row codes (the collection code plus one) it also adds an equality condition on that
     * table's id column. For example, "friends/42" matches 101 and yields table friends with
     * friend_id=? bound to the id that Contracts.Friends extracts from the URI. Codes the matcher
     * knows but this switch does not list (1202 to 1204 and 1401) reach the default branch and
     * throw.
     */
    private SelectionBuilder queryForUri(final Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();

        final int match = uriMatcher.match(uri);
        switch (match) {
        // //////////////////////////////////////////////////////////////////////
        // friends
        // //////////////////////////////////////////////////////////////////////
        case 100:
            return builder.from("friends");
        case 101:
            return builder.from("friends").where("friend_id=?", Contracts.Friends.getIdFromUri(uri));

        // //////////////////////////////////////////////////////////////////////
        // news
        // //////////////////////////////////////////////////////////////////////
        case 200:
            return builder.from("news");
        case 201:
            return builder.from("news").where("news_id=?", Contracts.News.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // profiles
            // //////////////////////////////////////////////////////////////////////
        case 300:
            return builder.from("profile");
        case 301:
            return builder.from("profile").where("profile_id=?", Contracts.Profile.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // communities
            // //////////////////////////////////////////////////////////////////////
        case 400:
            return builder.from("communities");
        case 401:
            return builder.from("communities").where("community_id=?", Contracts.Communities.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // photos
            // //////////////////////////////////////////////////////////////////////
        case 500:
            return builder.from("photos");
        case 501:
            return builder.from("photos").where("photo_id=?", Contracts.Photos.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // albums
            // //////////////////////////////////////////////////////////////////////
        case 700:
            return builder.from("albums");
        case 701:
            return builder.from("albums").where("album_id=?", Contracts.Albums.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // messages_profiles
            // //////////////////////////////////////////////////////////////////////
        case 800:
            return builder.from("messages_profiles");
        case 801:
            return builder.from("messages_profiles").where("dialog_id=?",
                    Contracts.MessagesProfiles.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // messages
            // //////////////////////////////////////////////////////////////////////
        case 900:
            return builder.from("messages");
        case 901:
            return builder.from("messages").where("message_id=?", Contracts.Messages.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // feedback
            // //////////////////////////////////////////////////////////////////////
        case 1000:
            return builder.from("feedback");
        case 1001:
            return builder.from("feedback").where("feedback_id=?", Contracts.Feedback.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // dialogs
            // //////////////////////////////////////////////////////////////////////
        case 1100:
            return builder.from("dialogs");
        case 1101:
            // The space before the placeholder has no effect on the SQL; the condition is still
            // dialog_id equal to the bound id.
            return builder.from("dialogs").where("dialog_id= ?", Contracts.Dialogs.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // dialogs stats
            // //////////////////////////////////////////////////////////////////////
        case 1200:
            return builder.from("dialog_stats");
        case 1201:
            // Single statistics rows are keyed by the generic _id column, not by a table-specific
            // id column as the other item URIs are.
            return builder.from("dialog_stats")
                    .where("_id= ?", Contracts.DialogsStats.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // stickers
            // //////////////////////////////////////////////////////////////////////
        case 1300:
            return builder.from("stickers");

            // //////////////////////////////////////////////////////////////////////
            // stickers hints
            // //////////////////////////////////////////////////////////////////////
        case 1400:
            return builder.from("stickers_hints");

            // //////////////////////////////////////////////////////////////////////
            // hint -> stickers
            // //////////////////////////////////////////////////////////////////////
        case 1500:
            return builder.from("stickers_to_hints");

            // //////////////////////////////////////////////////////////////////////
            // unknown
            // //////////////////////////////////////////////////////////////////////
        default:
            // An unregistered URI matches as UriMatcher.NO_MATCH, so the message carries -1 for
            // those.
            throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
        }
    }

    /**
     * Same table mapping as queryForUri, but it takes the code query has already computed, so the
     * URI is not matched twice. It throws for any code without a case, including the aggregate
     * codes that query handles before calling this.
     */
    private SelectionBuilder queryForMatch(final Uri uri, final int match) {
        final SelectionBuilder builder = new SelectionBuilder();

        switch (match) {
        // //////////////////////////////////////////////////////////////////////
        // friends
        // //////////////////////////////////////////////////////////////////////
        case 100:
            return builder.from("friends");
        case 101:
            return builder.from("friends").where("friend_id=?", Contracts.Friends.getIdFromUri(uri));

        // //////////////////////////////////////////////////////////////////////
        // news
        // //////////////////////////////////////////////////////////////////////
        case 200:
            return builder.from("news");
        case 201:
            return builder.from("news").where("news_id=?", Contracts.News.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // profiles
            // //////////////////////////////////////////////////////////////////////
        case 300:
            return builder.from("profile");
        case 301:
            return builder.from("profile").where("profile_id=?", Contracts.Profile.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // communities
            // //////////////////////////////////////////////////////////////////////
        case 400:
            return builder.from("communities");
        case 401:
            return builder.from("communities").where("community_id=?", Contracts.Communities.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // albums
            // //////////////////////////////////////////////////////////////////////
        case 700:
            return builder.from("albums");
        case 701:
            return builder.from("albums").where("album_id=?", Contracts.Albums.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // messages_profiles
            // //////////////////////////////////////////////////////////////////////
        case 800:
            return builder.from("messages_profiles");
        case 801:
            return builder.from("messages_profiles").where("dialog_id=?",
                    Contracts.MessagesProfiles.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // messages
            // //////////////////////////////////////////////////////////////////////
        case 900:
            return builder.from("messages");
        case 901:
            return builder.from("messages").where("message_id=?", Contracts.Messages.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // feedback
            // //////////////////////////////////////////////////////////////////////
        case 1000:
            return builder.from("feedback");
        case 1001:
            return builder.from("feedback").where("feedback_id=?", Contracts.Feedback.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // dialogs
            // //////////////////////////////////////////////////////////////////////
        case 1100:
            return builder.from("dialogs");
        case 1101:
            return builder.from("dialogs").where("dialog_id= ?", Contracts.Dialogs.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // dialogs stats
            // //////////////////////////////////////////////////////////////////////
        case 1200:
            return builder.from("dialog_stats");
        case 1201:
            return builder.from("dialog_stats")
                    .where("_id= ?", Contracts.Dialogs.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // photos
            // //////////////////////////////////////////////////////////////////////
        case 500:
            return builder.from("photos");
        case 501:
            return builder.from("photos").where("photo_id=?", Contracts.Photos.getIdFromUri(uri));

            // //////////////////////////////////////////////////////////////////////
            // stickers
            // //////////////////////////////////////////////////////////////////////
        case 1300:
            return builder.from("stickers");

            // //////////////////////////////////////////////////////////////////////
            // stickers hints
            // //////////////////////////////////////////////////////////////////////
        case 1400:
            return builder.from("stickers_hints");

            // //////////////////////////////////////////////////////////////////////
            // hint -> stickers
            // //////////////////////////////////////////////////////////////////////
        case 1500:
            return builder.from("stickers_to_hints");

            // //////////////////////////////////////////////////////////////////////
            // unknown
            // //////////////////////////////////////////////////////////////////////
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Collection paths get a code ending in 00 and single-item paths the next number; the wildcard
     * "*" matches exactly one segment of any text. A URI that is longer, shorter or on another
     * authority matches nothing and yields NO_MATCH (-1), which every switch in this class sends
     * to its throwing default.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Only URIs carrying exactly this authority can match; every other URI falls to the
        // default branches.
        final String authority = "com.welvevik.reader";

        // /////////////////////////////////////
        // friends
        // /////////////////////////////////////
        matcher.addURI(authority, "friends", 100);
        matcher.addURI(authority, "friends/*", 101);

        // /////////////////////////////////////
        // news
        // /////////////////////////////////////
        matcher.addURI(authority, "news", 200);
        matcher.addURI(authority, "news/*", 201);

        // /////////////////////////////////////
        // profile
        // /////////////////////////////////////
        matcher.addURI(authority, "profiles", 300);
        matcher.addURI(authority, "profiles/*", 301);

        // /////////////////////////////////////
        // communities
        // /////////////////////////////////////
        matcher.addURI(authority, "communities", 400);
        matcher.addURI(authority, "communities/*", 401);

        // /////////////////////////////////////
        // photos
        // /////////////////////////////////////
        matcher.addURI(authority, "photos", 500);
        matcher.addURI(authority, "photos/*", 501);

        // /////////////////////////////////////
        // albums
        // /////////////////////////////////////
        matcher.addURI(authority, "albums", 700);
        matcher.addURI(authority, "albums/*", 701);

        // /////////////////////////////////////
        // messages_profiles
        // /////////////////////////////////////
        matcher.addURI(authority, "messages_profiles", 800);
        matcher.addURI(authority, "messages_profiles/*", 801);

        // /////////////////////////////////////
        // messages
        // /////////////////////////////////////
        matcher.addURI(authority, "messages", 900);
        matcher.addURI(authority, "messages/*", 901);

        // /////////////////////////////////////
        // feedback
        // /////////////////////////////////////
        matcher.addURI(authority, "feedback", 1000);
        matcher.addURI(authority, "feedback/*", 1001);

        // /////////////////////////////////////
        // dialogs
        // /////////////////////////////////////
        matcher.addURI(authority, "dialogs", 1100);
        matcher.addURI(authority, "dialogs/*", 1101);

        // /////////////////////////////////////
        // dialogs stats
        // /////////////////////////////////////
        matcher.addURI(authority, "dialogs_stats", 1200);
        matcher.addURI(authority, "dialogs_stats/*", 1201);
        matcher.addURI(authority, "dialogs_stats_day", 1202);
        matcher.addURI(authority, "dialogs_stats_month", 1203);
        matcher.addURI(authority, "dialogs_stats_count", 1204);

        // /////////////////////////////////////
        // stickers
        // /////////////////////////////////////
        matcher.addURI(authority, "stickers", 1300);

        // /////////////////////////////////////
        // stickers hints
        // /////////////////////////////////////
        matcher.addURI(authority, "stickers_hints", 1400);
        // Handled only by the raw join in query; every other operation throws for this code.
        matcher.addURI(authority, "stickers_hints_search", 1401);

        // /////////////////////////////////////
        // hint -> stickers
        // /////////////////////////////////////
        matcher.addURI(authority, "stickers_to_hints", 1500);

        return matcher;
    }

    /**
     * Reads the account name from the API session on each call, so results follow whichever
     * session is current. With escape true each single quote is doubled so the name can sit inside
     * a quoted SQL literal, for example a'b becomes a''b. A null name is returned unchanged. Only
     * the statistics branch in query asks for escaping; every other caller binds the value through
     * a ? placeholder.
     */
    private String getEscapedAccount(final Uri uri, final boolean escape) {
        String accountName = ApiRequests.getSession().getAccountName();
        if (escape && accountName != null) {
            return accountName.replace("'", "''");
        }
        return accountName;
    }

    /**
     * Passing a null observer means no observer is excluded, so every cursor registered on this
     * URI is told to requery.
     */
    private void notifyChange2(final Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Runs the whole batch inside one transaction. Each operation calls back into this provider's
     * insert, update or delete and gets the results array so it can use back-references to earlier
     * results. If any operation throws, setTransactionSuccessful is skipped and endTransaction
     * rolls back every earlier operation in the batch.
     */
    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            final int count = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[count];
            for (int i = 0; i < count; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only the friends collection (code 100) is supported; any other URI, including
     * friends/&lt;id&gt;, throws. One prepared statement is compiled, rebound and executed for
     * each row inside a single transaction, so the rows commit together or not at all. The return
     * value is the number of rows handed in.
     */
    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        final int match = uriMatcher.match(uri);

        switch (match) {
        case 100: {
            db.beginTransaction();
            try {
                // Fourteen placeholders in column order; the bind index in the loop below must
                // match each column's position in this list.
                final String sql = "insert into friends(friend_id,friend_first_name,friend_last_name,friend_avatar,"
                        + "friend_online,friend_last_seen,friend_order,friend_platform,friend_sex,friend_bdate,"
                        + "friend_bdate_month,friend_bdate_day,friend_suggest,account_name)"
                        + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                final SQLiteStatement statement = db.compileStatement(sql);
                // The account is read once before the loop, so every row in the batch is stamped
                // with the same account even if the session changes while it runs.
                try {

                // grab and prepare content values
                final String account = getEscapedAccount(uri, false);
                final int size = values.length;
                for (int i = 0; i < size; i++) {
                    final ContentValues cv = values[i];
                    // Each key must be present in every ContentValues. bindString rejects a null
                    // value, and a missing numeric key makes getAsLong return null, which fails
                    // when unboxed to long; either way the transaction is not marked successful
                    // and all rows are rolled back.
                    statement.bindString(1, cv.getAsString("friend_id"));
                    statement.bindString(2, cv.getAsString("friend_first_name"));
                    statement.bindString(3, cv.getAsString("friend_last_name"));
                    statement.bindString(4, cv.getAsString("friend_avatar"));
                    statement.bindLong(5, cv.getAsLong("friend_online"));
                    statement.bindLong(6, cv.getAsLong("friend_last_seen"));
                    statement.bindLong(7, cv.getAsLong("friend_order"));
                    statement.bindLong(8, cv.getAsLong("friend_platform"));
                    statement.bindLong(9, cv.getAsLong("friend_sex"));
                    statement.bindString(10, cv.getAsString("friend_bdate"));
                    statement.bindLong(11, cv.getAsLong("friend_bdate_month"));
                    statement.bindLong(12, cv.getAsLong("friend_bdate_day"));
                    statement.bindString(13, cv.getAsString("friend_suggest"));
                    // Bound unescaped because parameter binding needs no quoting; a null account
                    // name fails here like any other missing string.
                    statement.bindString(14, account);
                    // Every index is rebound on each pass, so no value from the previous row can
                    // carry over into the next insert.
                    statement.execute();
                }
                // Reached only when every row executed; any exception skips it, and endTransaction
                // then discards the whole batch.
                db.setTransactionSuccessful();

                return values.length;
                } finally {
                    // Closing the statement in the inner finally releases it before the
                    // transaction ends, whether the loop succeeded or threw.
                    statement.close();
                }
            } finally {
                db.endTransaction();
            }
        }

        default:
            throw new UnsupportedOperationException("unsupported uri: " + uri);
        }
    }

    /**
     * Builds the target from queryForUri, adds the account condition except for profile and the
     * three sticker tables, then adds the caller's selection. For example, deleting "friends/42"
     * limits the deletion to the friend_id taken from the URI, the current account_name, and
     * whatever the caller's selection adds.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final String account = getEscapedAccount(uri, false);
        Logger.log(256, "delete(uri=" + uri + ", account=" + account + ")");

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        final SelectionBuilder builder1 = queryForUri(uri);
        final int match = uriMatcher.match(uri);
        // Profiles and the sticker tables (1300, 1400, 1500) are deleted without regard to
        // account; every other table is limited to the current account's rows.
        boolean cleanup = true;
        switch (match) {
        case 300:
        case 301:
        case 1300:
        case 1400:
        case 1500:
            cleanup = false;
            break;

        default:
            cleanup = true;
            break;
        }
        if (cleanup) {
            builder1.where("account_name=?", account);
        }
        final int count1 = builder1.where(selection, selectionArgs).delete(db);
        // Observers are notified even when no row matched and the count is 0.
        notifyChange2(uri);
        return count1;
    }

    /**
     * Gives callers direct access to the helper's database. Writes made through it bypass the
     * account condition and the change notifications that the provider methods apply.
     */
    public SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * Collection codes return a dir MIME type and item codes an item type. The sticker tables only
     * have collection types, and the aggregate codes (1202 to 1204, 1401) have no entry, so they
     * throw.
     */
    @Override
    public String getType(final Uri uri) {
        final int match = uriMatcher.match(uri);

        switch (match) {
        case 100: // friends
            return "vnd.android.cursor.dir/vnd.welvevik.vk.friend";
        case 101:
            return "vnd.android.cursor.item/vnd.welvevik.vk.friend";

        case 200: // news
            return "vnd.android.cursor.dir/vnd.welvevik.vk.news";
        case 201:
            return "vnd.android.cursor.item/vnd.welvevik.vk.news";

        case 300: // profiles
            return "vnd.android.cursor.dir/vnd.welvevik.vk.profile";
        case 301:
            return "vnd.android.cursor.item/vnd.welvevik.vk.profile";

        case 400: // communities
            return "vnd.android.cursor.dir/vnd.welvevik.vk.community";
        case 401:
            return "vnd.android.cursor.item/vnd.welvevik.vk.community";

        case 500: // photos
            return "vnd.android.cursor.dir/vnd.welvevik.vk.photo";
        case 501:
            return "vnd.android.cursor.item/vnd.welvevik.vk.photo";

        case 700: // albums
            return "vnd.android.cursor.dir/vnd.welvevik.vk.album";
        case 701:
            return "vnd.android.cursor.item/vnd.welvevik.vk.album";

        case 800: // messages_profiles
            return "vnd.android.cursor.dir/vnd.welvevik.vk.messages_profiles";
        case 801:
            return "vnd.android.cursor.item/vnd.welvevik.vk.messages_profiles";

        case 900: // messages
            return "vnd.android.cursor.dir/vnd.welvevik.vk.message";
        case 901:
            return "vnd.android.cursor.item/vnd.welvevik.vk.message";

        case 1000: // feedback
            return "vnd.android.cursor.dir/vnd.welvevik.vk.feedback";
        case 1001:
            return "vnd.android.cursor.item/vnd.welvevik.vk.feedback";

        case 1100: // dialogs
            return "vnd.android.cursor.dir/vnd.welvevik.vk.dialog";
        case 1101:
            return "vnd.android.cursor.item/vnd.welvevik.vk.dialog";

        case 1200: // stats
            return "vnd.android.cursor.dir/vnd.welvevik.vk.dialog_stats";
        case 1201:
            return "vnd.android.cursor.item/vnd.welvevik.vk.dialog_stats";

        case 1300: // stickers
            return "vnd.android.cursor.dir/vnd.welvevik.vk.stickers";

        case 1400: // stickers hints
            return "vnd.android.cursor.dir/vnd.welvevik.vk.stickers_hints";

        case 1500: // stickers -> hints
            return "vnd.android.cursor.dir/vnd.welvevik.vk.stickers_to_hints";

        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Adds account_name to the caller's ContentValues object itself before inserting, so the
     * caller sees that entry afterward. insertOrThrow raises an exception on a constraint failure,
     * which skips the notification. The returned URI is built from the id value supplied in
     * values; the row id returned by the insert is not used.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Logged before account_name is added, so the values shown are the caller's; the account
        // is appended separately.
        Logger.log(256, "insert(uri=" + uri + ", values=" + values.toString()
                + ", account=" + getEscapedAccount(uri, false) + ")");

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        switch (match) {
        case 300:
        case 301:
            // Profile rows are stored with an empty account name. Because query and update skip
            // the account condition for codes 300 and 301, these rows are visible to every
            // account.
            values.put("account_name", "");
            break;
        default:
            values.put("account_name", getEscapedAccount(uri, false));
            break;
        }

        // Only collection codes insert. Item URIs such as "friends/42" reach the default and
        // throw, after values has already gained account_name.
        switch (match) {
        case 100: // friends
            db.insertOrThrow("friends", null, values);
            this.notifyChange2(uri);
            return Contracts.Friends.buildUri(values.getAsString("friend_id"));

        case 200: // news
            db.insertOrThrow("news", null, values);
            this.notifyChange2(uri);
            return Contracts.News.buildUri(values.getAsString("news_id"));

        case 300: // profile
            db.insertOrThrow("profile", null, values);
            this.notifyChange2(uri);
            return Contracts.Profile.buildUri(values.getAsString("profile_id"));

        case 400: // communities
            db.insertOrThrow("communities", null, values);
            this.notifyChange2(uri);
            return Contracts.Communities.buildUri(values.getAsString("community_id"));

        case 500: // photos
            db.insertOrThrow("photos", null, values);
            this.notifyChange2(uri);
            return Contracts.Photos.buildUri(values.getAsString("photo_id"));

        case 700: // albums
            db.insertOrThrow("albums", null, values);
            this.notifyChange2(uri);
            return Contracts.Albums.buildUri(values.getAsString("album_id"));

        case 800: // messages_profiles
            db.insertOrThrow("messages_profiles", null, values);
            this.notifyChange2(uri);
            return Contracts.MessagesProfiles.buildUri(values.getAsString("dialog_id"));

        case 900: // messages
            db.insertOrThrow("messages", null, values);
            this.notifyChange2(uri);
            return Contracts.Messages.buildUri(values.getAsString("message_id"));

        case 1000: // feedback
            db.insertOrThrow("feedback", null, values);
            this.notifyChange2(uri);
            return Contracts.Feedback.buildUri(values.getAsString("feedback_id"));

        case 1100: // dialogs
            db.insertOrThrow("dialogs", null, values);
            this.notifyChange2(uri);
            return Contracts.Dialogs.buildUri(values.getAsString("dialog_id"));

        case 1200: // dialogs stats
            db.insertOrThrow("dialog_stats", null, values);
            this.notifyChange2(uri);
            // Statistics and the sticker tables build their result URI from a caller-supplied _id;
            // if values has no _id, getAsString returns null for it.
            return Contracts.DialogsStats.buildUri(values.getAsString("_id"));

        case 1300: // stickers
            db.insertOrThrow("stickers", null, values);
            this.notifyChange2(uri);
            return Contracts.Stickers.buildUri(values.getAsString("_id"));

        case 1400: // stickers hints
            db.insertOrThrow("stickers_hints", null, values);
            this.notifyChange2(uri);
            return Contracts.StickersHints.buildUri(values.getAsString("_id"));

        case 1500: // stickers ->hints
            db.insertOrThrow("stickers_to_hints", null, values);
            this.notifyChange2(uri);
            return Contracts.StickersToHints.buildUri(values.getAsString("_id"));

        default:
            throw new UnsupportedOperationException("Unknown insert uri: " + uri);
        }
    }

    /**
     * Stores the helper that every other method depends on; returning true reports that the
     * provider loaded.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * The match result is discarded, so every URI, registered or not, throws here.
     */
    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) {
        uriMatcher.match(uri);
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    /**
     * Codes 1202, 1203, 1204 and 1401 run SQL assembled here. Every other code goes through
     * queryForMatch with the account condition and an optional DISTINCT.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int match = uriMatcher.match(uri);

        // The log message is built only when Logger.isEnabled returns true, so the string
        // concatenation is skipped otherwise.
        if (Logger.isEnabled(16, 256)) {
            Logger.log(256, "uri=" + uri + " match=" + match + " proj=" + Arrays.toString(projection)
                    + " selection=" + selection + " args=" + Arrays.toString(selectionArgs) + ")");
        }

        switch (match) {
        case 1202: // dialogs_stats_day
        case 1203: { // dialogs_stats_month
            // The result columns are time, the row count and the sums of type, words_in and
            // words_out, in that order and without aliases. Each output row stands for one local
            // day or month group.
            final StringBuilder sb = new StringBuilder("SELECT ");
            sb.append("time");
            sb.append(", COUNT(*)");
            sb.append(", sum(").append("type").append(")");
            sb.append(", sum(").append("words_in").append(")");
            sb.append(", sum(").append("words_out").append(")");
            sb.append(" FROM ").append("dialog_stats");
            // The caller's selection is inserted verbatim and its ? placeholders are bound from
            // selectionArgs. The account is appended as a quoted literal, not as another ?, which
            // leaves selectionArgs aligned with only the caller's placeholders.
            if (selection != null) {
                sb.append(" WHERE ").append(selection);
                // Escaping is requested here because the name is placed inside single quotes; a
                // name a'b becomes 'a''b'.
                sb.append(" AND ").append("account_name").append(" = '").append(getEscapedAccount(uri, true))
                        .append("'");
            } else {
                sb.append(" WHERE ").append("account_name").append(" = '").append(getEscapedAccount(uri, true))
                        .append("'");
            }
            String format;
            // Month grouping formats time as year and month, day grouping adds the day, and the
            // 'localtime' modifier makes group boundaries follow the device's local time. The time
            // column is not aggregated, so SQLite reports the value of one row from each group.
            if (match == 1203) {
                format = "%Y%m";
            } else {
                format = "%Y%m%d";
            }
            sb.append(" GROUP BY strftime('").append(format).append("', ").append("time")
                    .append(", 'localtime')");
            // The sort order is appended after GROUP BY, so it orders the grouped rows, not the
            // underlying statistics.
            if (sortOrder != null) {
                sb.append(" ORDER BY ").append(sortOrder);
            }
            final Context context = getContext();
            final Cursor rawQuery = db.rawQuery(sb.toString(), selectionArgs);
            // Registers the cursor on the requested URI so a notifyChange on that same URI marks
            // it for requery; when getContext returns null the cursor is returned unregistered.
            if (context != null) {
                rawQuery.setNotificationUri(context.getContentResolver(), uri);
            }
            return rawQuery;
        }
        // Without GROUP BY this always yields exactly one row of totals, with the sums null when
        // no row matches. Only the caller's selection limits the rows here; no account_name
        // condition is added.
        case 1204: { // dialogs_stats_count
            final StringBuilder sb = new StringBuilder("SELECT ");
            sb.append("COUNT(*)");
            sb.append(", sum(").append("type").append(")");
            sb.append(", sum(").append("words_in").append(")");
            sb.append(", sum(").append("words_out").append(")");
            sb.append(" FROM ").append("dialog_stats");
            if (selection != null) {
                sb.append(" WHERE ").append(selection);
            }
            if (sortOrder != null) {
                sb.append(" ORDER BY ").append(sortOrder);
            }
            final Context context = getContext();
            final Cursor rawQuery = db.rawQuery(sb.toString(), selectionArgs);
            if (context != null) {
                rawQuery.setNotificationUri(context.getContentResolver(), uri);
            }
            return rawQuery;
        }
        // Starts from stickers and left-joins through stickers_to_hints to stickers_hints, so the
        // caller's selection can test hint columns. A sticker linked to several matching hints
        // appears once per hint, and a sticker with no hints still appears, with null hint
        // columns, when no selection excludes it. The id is aliased to _id, the column name
        // Android cursor adapters expect; no account condition is applied.
        case 1401: { // stickers_hints_search
            final StringBuilder sb = new StringBuilder("SELECT ");
            sb.append("stickers").append(".").append("_id").append(" as ")
                    .append("_id");
            sb.append(", ").append("stickers").append(".").append("url_bg").append(" as ")
                    .append("url_bg");
            sb.append(" FROM ").append("stickers");
            sb.append(" LEFT OUTER JOIN ").append("stickers_to_hints");
            sb.append(" ON ").append("stickers_to_hints").append(".").append("sticker_id")
                    .append(" = ").append("stickers").append(".").append("_id");
            sb.append(" LEFT OUTER JOIN ").append("stickers_hints");
            sb.append(" ON ").append("stickers_hints").append(".").append("_id").append(" = ")
                    .append("stickers_to_hints").append(".").append("hint_id");
            if (selection != null) {
                sb.append(" WHERE ").append(selection);
            }
            if (sortOrder != null) {
                sb.append(" ORDER BY ").append(sortOrder);
            }
            final Context context = getContext();
            final Cursor rawQuery = db.rawQuery(sb.toString(), selectionArgs);
            if (context != null) {
                rawQuery.setNotificationUri(context.getContentResolver(), uri);
            }
            return rawQuery;
        }
        default:
            // Throws UnsupportedOperationException for any code without a case in queryForMatch,
            // including NO_MATCH.
            final SelectionBuilder builder = queryForMatch(uri, match);
            // Only profile codes skip the account condition, matching the empty account name
            // insert stores for them; the sticker tables are filtered by the current account here.
            boolean cleanup = true;
            switch (match) {
            case 300:
            case 301:
                cleanup = false;
                break;

            default:
                cleanup = true;
                break;
            }
            if (cleanup) {
                builder.where("account_name=?", getEscapedAccount(uri, false));
            }
            // Any non-empty value of the "distinct" query parameter, such as distinct=1, turns on
            // DISTINCT; a missing or empty parameter leaves it off.
            final boolean distinct = !TextUtils.isEmpty(uri.getQueryParameter("distinct"));
            // The null final argument means no LIMIT clause is applied to the query.
            final Cursor query = builder.where(selection, selectionArgs).query(db, distinct, projection, sortOrder, null);
            final Context context = getContext();
            if (context != null)
                query.setNotificationUri(context.getContentResolver(), uri);
            return query;
        }
    }

    /**
     * Uses the same account rule as query: only profile codes 300 and 301 are updated regardless
     * of account. The return value is the number of changed rows, and observers are notified even
     * when that number is 0. A URI without a case in queryForUri throws before the database is
     * touched.
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        final String account = getEscapedAccount(uri, false);
        Logger.log(256, "update(uri=" + uri + ", values=" + values.toString() + ", account=" + account
                + ")");

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        final SelectionBuilder builder = queryForUri(uri);
        boolean cleanup = true;
        switch (match) {
        case 300:
        case 301:
            cleanup = false;
            break;

        default:
            cleanup = true;
            break;
        }
        if (cleanup) {
            builder.where("account_name=?", account);
        }

        final int count = builder.where(selection, selectionArgs).update(db, values);
        notifyChange2(uri);

        return count;

    }
}
