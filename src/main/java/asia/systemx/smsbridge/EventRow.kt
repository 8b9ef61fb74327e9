package asia.systemx.smsbridge

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Queued outbound event for an org. (org, key) is unique, so a repeated event is dropped. */
@Entity(tableName = "events", indices = [Index(value = ["org", "key"], unique = true)])
data class EventRow(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val org: String,
    val key: String,
    val type: String,
    val payload: String,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    val attempts: Int
)
