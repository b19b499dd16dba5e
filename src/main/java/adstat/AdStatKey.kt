package adstat

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A statistics key of an ad event already sent, with the time it was sent (ms). */
@Entity(tableName = "ad_stat_table")
data class AdStatKey(@PrimaryKey val key: String, val date: Long)
