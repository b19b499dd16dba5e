package com.welvevik.vkfree.ads.vk.db

import adstat.AdStatKeyDao
import androidx.room.InvalidationTracker
import e4.n_2
import g4.a_2
import g4.b_2
import kotlin.reflect.KClass
import y3.d0_2

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
internal class AdStatKeyDatabase_Impl : AdStatKeyDatabase() {
  private val _adStatKeyDao: Lazy<AdStatKeyDao> = lazy { AdStatKeyDao_Impl(this) }

  override fun n(autoMigrationSpecs: Map<KClass<out c4.a_2>, c4.a_2>): List<c4.b_2> = mutableListOf()

  /**
   * Schema version 1. The first hash is the same identity hash that onCreate stores in
   * room_master_table, so the two must change together.
   */
  override fun r(): d0_2 = object : d0_2(1, "f43ce121743c28ed2319b528cbb09506", "82cdac472dceb361981ad41a72026159") {
    override fun a(connection: b_2) {
      // key is the primary key, so each key has at most one row.
      a_2.a(connection,"CREATE TABLE IF NOT EXISTS `ad_stat_table` (`key` TEXT NOT NULL, `date` INTEGER NOT NULL, PRIMARY KEY(`key`))")
      a_2.a(connection,"CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
      // The fixed row id 42 holds the identity hash that is compared when the database is opened.
      a_2.a(connection,"INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f43ce121743c28ed2319b528cbb09506')")
    }

    override fun b(connection: b_2) {
      a_2.a(connection,"DROP TABLE IF EXISTS `ad_stat_table`")
    }

    override fun f(connection: b_2) {
    }

    override fun g(connection: b_2) {
      internalInitInvalidationTracker(connection)
    }

    override fun h(connection: b_2) {}

    // Checks the existing table against the expected columns. key is NOT NULL with primary key
    // position 1, and date is NOT NULL and not in the key. Any difference returns false with both
    // layouts in the message.
    override fun j(connection: b_2): d0_2.a_2 {
      val _columnsAdStatTable: MutableMap<String, n_2.a_2> = LinkedHashMap()
      _columnsAdStatTable.put("key", n_2.a_2("key", "TEXT", true, 1, null, 1))
      _columnsAdStatTable.put("date", n_2.a_2("date", "INTEGER", true, 0, null, 1))
      val _foreignKeysAdStatTable: MutableSet<n_2.c_2> = mutableSetOf()
      val _indicesAdStatTable: MutableSet<n_2.d_2> = mutableSetOf()
      val _infoAdStatTable: n_2 = n_2("ad_stat_table", _columnsAdStatTable, _foreignKeysAdStatTable, _indicesAdStatTable)
      val _existingAdStatTable: n_2 = n_2.e.a(connection, "ad_stat_table")
      if (!_infoAdStatTable.equals(_existingAdStatTable)) {
        return d0_2.a_2(false, "ad_stat_table(com.welvevik.vkfree.ads.vk.db.AdStatKey).\n Expected:\n${_infoAdStatTable}\n Found:\n${_existingAdStatTable}")
      }
      return d0_2.a_2(true, null)
    }

    override fun i(connection: b_2) {
      e4.b_2.a(connection)
    }
  }

  /**
   * There are no shadow tables or views, so only ad_stat_table is watched for changes.
   */
  protected override fun q(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this,_shadowTablesMap, _viewTables, "ad_stat_table")
  }

  override fun adStatKeyDao(): AdStatKeyDao {
    val cond = _adStatKeyDao.value
    return cond
  }

  private fun internalInitInvalidationTracker(connection: b_2) {
    N(connection)
  }

  protected override fun D(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AdStatKeyDao::class, AdStatKeyDao_Impl.Companion.getDeletePlaceholders())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are registered, matching the empty list from n().
   */
  override fun B(): Set<KClass<out c4.a_2>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out c4.a_2>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }
}
