/*
 * Defines the Room database that holds ad_stat_table. createOpenDelegate supplies the SQL to
 * create and drop the table and records the schema identity hash in room_master_table. On open it
 * compares the live table with the expected layout and, if they differ, returns an invalid result
 * describing both. The schema is version 1, and no migrations or auto-migrations are registered.
 * The DAO is built lazily and then reused. The invalidation tracker, started in onOpen, watches
 * ad_stat_table.
 */
package com.welvevik.vkfree.ads.vk.db

import adstat.AdStatKeyDao
import androidx.room.InvalidationTracker
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass
import androidx.room.RoomOpenDelegate

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
internal class AdStatKeyDatabase_Impl : AdStatKeyDatabase() {
  /**
   * One AdStatKeyDao_Impl per database instance, created on the first call to adStatKeyDao and
   * reused after that.
   */
  private val _adStatKeyDao: Lazy<AdStatKeyDao> = lazy { AdStatKeyDao_Impl(this) }

  override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec>): List<androidx.room.migration.Migration> = mutableListOf()

  /**
   * The first argument is the schema version. The two strings are the identity hash and legacy
   * identity hash, which Room checks against room_master_table.
   */
  override fun createOpenDelegate(): RoomOpenDelegate = object : RoomOpenDelegate(1, "f43ce121743c28ed2319b528cbb09506", "8278487ed024fe2800bebd1f5d6e812c") {
    override fun createAllTables(connection: SQLiteConnection) {
      // Making key the primary key is what lets the DAO's INSERT OR REPLACE keep at most one row
      // per key.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `ad_stat_table` (`key` TEXT NOT NULL, `date` INTEGER NOT NULL, PRIMARY KEY(`key`))")
      connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
      // Stores the same identity hash given to the delegate, so later opens can compare the two.
      connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f43ce121743c28ed2319b528cbb09506')")
    }

    override fun dropAllTables(connection: SQLiteConnection) {
      // Drops only ad_stat_table. room_master_table is left in place.
      connection.execSQL("DROP TABLE IF EXISTS `ad_stat_table`")
    }

    override fun onCreate(connection: SQLiteConnection) {
    }

    override fun onOpen(connection: SQLiteConnection) {
      // Tracking is started on every open, so changes to ad_stat_table are reported to observers.
      initInvalidationTracker(connection)
    }

    override fun onPostMigrate(connection: SQLiteConnection) {}

    override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
      val _columnsAdStatTable: MutableMap<String, TableInfo.Column> = LinkedHashMap()
      // Both columns are not-null. key is at primary-key position 1, and date, with position 0, is
      // not part of the key.
      _columnsAdStatTable.put("key", TableInfo.Column("key", "TEXT", true, 1, null, 1))
      _columnsAdStatTable.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, 1))
      val _foreignKeysAdStatTable: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
      val _indicesAdStatTable: MutableSet<TableInfo.Index> = mutableSetOf()
      val _infoAdStatTable: TableInfo = TableInfo("ad_stat_table", _columnsAdStatTable, _foreignKeysAdStatTable, _indicesAdStatTable)
      val _existingAdStatTable: TableInfo = TableInfo.read(connection, "ad_stat_table")
      // The comparison covers columns, foreign keys and indices. Any difference, such as a
      // nullable date column, fails validation with the expected and found layouts in the message.
      if (!_infoAdStatTable.equals(_existingAdStatTable)) {
        return RoomOpenDelegate.ValidationResult(false, "ad_stat_table(com.welvevik.vkfree.ads.vk.db.AdStatKey).\n Expected:\n${_infoAdStatTable}\n Found:\n${_existingAdStatTable}")
      }
      return RoomOpenDelegate.ValidationResult(true, null)
    }

    override fun onPreMigrate(connection: SQLiteConnection) {
      // Removes FTS sync triggers before any migration runs.
      androidx.room.util.dropFtsSyncTriggers(connection)
    }
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // There are no shadow or view tables; ad_stat_table is the only table tracked.
    return InvalidationTracker(this,_shadowTablesMap, _viewTables, "ad_stat_table")
  }

  override fun adStatKeyDao(): AdStatKeyDao {
    val cond = _adStatKeyDao.value
    return cond
  }

  private fun initInvalidationTracker(connection: SQLiteConnection) {
    internalInitInvalidationTracker(connection)
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps the DAO to its list of required converter classes, which is empty.
    _typeConvertersMap.put(AdStatKeyDao::class, AdStatKeyDao_Impl.Companion.getDeletePlaceholders())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are registered, matching the empty list from createAutoMigrations().
   */
  override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out androidx.room.migration.AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out androidx.room.migration.AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }
}
