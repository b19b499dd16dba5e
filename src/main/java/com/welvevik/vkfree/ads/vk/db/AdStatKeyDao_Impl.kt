/*
 * Implements AdStatKeyDao over Room for ad_stat_table, which holds key and date rows. Inserts go
 * through an EntityInsertAdapter that replaces any row with the same key. deleteBefore removes
 * rows older than a cutoff, and getAll reads every row, newest first. Each method runs its SQL on
 * a connection from performBlocking on the shared RoomDatabase. The two writes request a writable
 * transaction, while getAll asks for a read-only connection without a transaction.
 */
package com.welvevik.vkfree.ads.vk.db

import adstat.AdStatKey
import adstat.AdStatKeyDao
import androidx.room.util.performBlocking
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class AdStatKeyDao_Impl(
  __db: RoomDatabase,
) : AdStatKeyDao {
  private val __db: RoomDatabase

  private val __insertionAdapterOfAdStatKey: EntityInsertAdapter<AdStatKey>

  init {
    this.__db = __db
    this.__insertionAdapterOfAdStatKey = object : EntityInsertAdapter<AdStatKey>() {
      protected override fun createQuery(): String {
        // key is the table's primary key, so inserting an existing key overwrites that row's date
        // instead of failing.
        val _query: String = "INSERT OR REPLACE INTO `ad_stat_table` (`key`,`date`) VALUES (?,?)"
        return _query
      }

      protected override fun bind(statement: SQLiteStatement, entity: AdStatKey) {
        // Bind indices are 1-based and follow the column order in the query: 1 is key and 2 is
        // date.
        statement.bindText(1, entity.key)
        statement.bindLong(2, entity.date)
      }
    }
  }

  public override fun insert(users: AdStatKey) {
    performBlocking(__db, false, true) { _connection ->
        __insertionAdapterOfAdStatKey.insert(_connection, users)
    }
  }

  public override fun deleteBefore(date: Long) {
    performBlocking(__db, false, true) { _connection ->
        val _sql: String = "DELETE FROM ad_stat_table WHERE date < (?) "
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, date)
            _stmt.step()
        } finally {
            // Runs even if step throws, so the prepared statement is always released.
            _stmt.close()
        }
    }
  }

  public override fun getAll(): List<AdStatKey> {
    return performBlocking(__db, true, false) { _connection ->
        val _sql: String = "SELECT * FROM ad_stat_table ORDER BY date desc"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            // Columns are resolved by name, and the call throws if either column is absent from
            // the result.
            val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
            val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
            val _result: MutableList<AdStatKey> = mutableListOf()
            while (_stmt.step()) {
              val _item: AdStatKey
              val _tmpKey: String
              _tmpKey = _stmt.getText(_columnIndexOfKey)
              val _tmpDate: Long
              _tmpDate = _stmt.getLong(_columnIndexOfDate)
              _item = AdStatKey(_tmpKey,_tmpDate)
              _result.add(_item)
            }
            _result
        } finally {
            _stmt.close()
        }
    }
  }

  public companion object {
    /**
     * Returns no classes. The database uses this as the DAO's entry in its required type converter
     * map.
     */
    public fun getDeletePlaceholders(): List<KClass<*>> = emptyList()
  }
}
