/*
 * Room access to the sent ad-event keys: each key is stored once, older ones are pruned, and they
 * are read back newest first.
 */
package adstat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AdStatKeyDao {

    /**
     * REPLACE means a key already stored gets the new date instead of failing on the primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(users: AdStatKey)

    /**
     * Keys with exactly the given date are kept, since the comparison is strict.
     */
    @Query("DELETE FROM ad_stat_table WHERE date < (:date) ")
    fun deleteBefore(date: Long)

    @Query("SELECT * FROM ad_stat_table ORDER BY date desc")
    fun getAll(): List<AdStatKey>
}
