package com.welvevik.vkfree.ads.vk.db

import adstat.AdStatKey
import adstat.AdStatKeyDao
import e4.b_2
import e4.j_2
import g4.e_2
import kotlin.reflect.KClass
import y3.h_2
import y3.z_2

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class AdStatKeyDao_Impl(
  __db: z_2,
) : AdStatKeyDao {
  private val __db: z_2

  private val __insertionAdapterOfAdStatKey: h_2<AdStatKey>

  init {
    this.__db = __db
    this.__insertionAdapterOfAdStatKey = object : h_2<AdStatKey>() {
      protected override fun b(): String {
        // REPLACE means inserting an existing key overwrites its date instead of failing.
        val _query: String = "INSERT OR REPLACE INTO `ad_stat_table` (`key`,`date`) VALUES (?,?)"
        return _query
      }

      protected override fun a(statement: e_2, entity: AdStatKey) {
        // Bind indices are 1-based and follow the column order in the INSERT.
        statement.M(1, entity.key)
        statement.t(2, entity.date)
      }
    }
  }

  public override fun insert(users: AdStatKey) {
    b_2.d(__db, false, true) { _connection ->
        __insertionAdapterOfAdStatKey.c(_connection, users)
    }
  }

  /**
   * Deletes only rows strictly older than date; a row whose date equals it is kept.
   */
  public override fun deleteBefore(date: Long) {
    b_2.d(__db, false, true) { _connection ->
        val _sql: String = "DELETE FROM ad_stat_table WHERE date < (?) "
        val _stmt: e_2 = _connection.p1(_sql)
        try {
            var _argIndex: Int = 1
            _stmt.t(_argIndex, date)
            _stmt.step()
        } finally {
            // The statement is closed even if binding or stepping throws.
            _stmt.close()
        }
    }
  }

  /**
   * Newest first by date; an empty table gives an empty list.
   */
  public override fun getAll(): List<AdStatKey> {
    return b_2.d(__db, true, false) { _connection ->
        val _sql: String = "SELECT * FROM ad_stat_table ORDER BY date desc"
        val _stmt: e_2 = _connection.p1(_sql)
        try {
            val _columnIndexOfKey: Int = j_2.c(_stmt, "key")
            val _columnIndexOfDate: Int = j_2.c(_stmt, "date")
            val _result: MutableList<AdStatKey> = mutableListOf()
            while (_stmt.step()) {
              val _item: AdStatKey
              val _tmpKey: String
              // Each row becomes one AdStatKey; key is NOT NULL in the schema, so the String read
              // is expected to be present.
              _tmpKey = _stmt.a1(_columnIndexOfKey)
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
    public fun getDeletePlaceholders(): List<KClass<*>> = emptyList()
  }
}
