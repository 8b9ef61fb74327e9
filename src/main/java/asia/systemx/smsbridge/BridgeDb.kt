package asia.systemx.smsbridge

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** App database. BridgeDb_Impl is hand-written in the style of Room's generated code. */
@Database(entities = [EventRow::class, JournalRow::class, CounterRow::class], version = 1, exportSchema = false)
abstract class BridgeDb : RoomDatabase() {
    abstract fun dao(): BridgeDao

    companion object {
        @Volatile private var db: BridgeDb? = null

        // Main-thread queries are allowed: screens read counters synchronously in render().
        fun get(ctx: Context): BridgeDb = db ?: synchronized(this) {
            db ?: Room.databaseBuilder(ctx.applicationContext, BridgeDb::class.java, "bridge.db")
                .allowMainThreadQueries().build().also { db = it }
        }

        fun dao(ctx: Context): BridgeDao = get(ctx).dao()
    }
}
