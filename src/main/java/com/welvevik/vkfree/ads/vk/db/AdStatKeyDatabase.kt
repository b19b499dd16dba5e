/*
 * Gives AdTrackingService its store of ad stat keys through a Room database named ad_stat.db. One
 * open instance is shared for as long as callers pass the same application context, and
 * clearAllTables empties only ad_stat_table.
 */
package com.welvevik.vkfree.ads.vk.db

import adstat.AdStatKey
import adstat.AdStatKeyDao
import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [AdStatKey::class], version = 1, exportSchema = false)
abstract class AdStatKeyDatabase : RoomDatabase() {

    abstract fun adStatKeyDao(): AdStatKeyDao

    override fun clearAllTables() = performClear(false, "ad_stat_table")

    companion object {
        private var instance: AdStatKeyDatabase? = null
        private var openedFor: Context? = null

        /** The database of the application the context belongs to. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AdStatKeyDatabase {
            val app = context.applicationContext
            // The application context is compared by identity, and a different one opens a new
            // instance. The method is synchronized, so two threads on first use cannot both build
            // an instance.
            if (instance == null || openedFor !== app) {
                instance = Room.databaseBuilder(app, AdStatKeyDatabase::class.java, "ad_stat.db").build()
                openedFor = app
            }
            return instance!!
        }
    }
}
