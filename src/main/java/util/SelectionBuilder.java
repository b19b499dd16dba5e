package util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One table's selection, built from conditions joined with AND, each with its own arguments, and
 * the query, update or delete that runs it.
 */
public class SelectionBuilder {
    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final ArrayList<String> args = new ArrayList<>();

    public SelectionBuilder from(String table) {
        this.table = table;
        return this;
    }

    /** Adds a condition with its arguments; an empty condition (a caller gave none) adds nothing. */
    public SelectionBuilder where(String condition, String... conditionArgs) {
        if (TextUtils.isEmpty(condition)) {
            return this;
        }
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        selection.append('(').append(condition).append(')');
        if (conditionArgs != null) {
            Collections.addAll(args, conditionArgs);
        }
        return this;
    }

    public Cursor query(SQLiteDatabase db, boolean distinct, String[] columns, String orderBy, String limit) {
        return db.query(distinct, table, columns, selection.toString(), args(), null, null, orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, selection.toString(), args());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, selection.toString(), args());
    }

    private String[] args() {
        return args.toArray(new String[0]);
    }
}
