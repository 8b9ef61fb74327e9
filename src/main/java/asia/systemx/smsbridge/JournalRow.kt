package asia.systemx.smsbridge

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One journal line: a message sent, delivered or received for an org. day is "yyyy-MM-dd". */
@Entity(tableName = "journal", indices = [Index(value = ["org", "at"])])
data class JournalRow(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val org: String,
    val day: String,
    val at: Long,
    val kind: String,
    val phone: String,
    val text: String,
    val cmd: Long
)
