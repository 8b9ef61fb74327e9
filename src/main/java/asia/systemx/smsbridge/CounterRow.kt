package asia.systemx.smsbridge

import androidx.room.Entity

/** Per-org, per-day count of one kind ("sent", "delivered", "inbound"). */
@Entity(tableName = "counters", primaryKeys = ["org", "day", "kind"])
data class CounterRow(
    val org: String,
    val day: String,
    val kind: String,
    val n: Int
)
