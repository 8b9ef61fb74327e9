package asia.systemx.smsbridge

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Events queue, journal and daily counters. Implemented by BridgeDao_Impl. */
@Dao
interface BridgeDao {
    /** Returns -1 when the event is a duplicate. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun addEvent(e: EventRow): Long

    @Insert
    fun addJournal(r: JournalRow): Long

    @Query("DELETE FROM events WHERE id = :id")
    fun dropEvent(id: Long)

    @Query("UPDATE events SET attempts = attempts + 1 WHERE id = :id")
    fun tried(id: Long)

    @Query("DELETE FROM events WHERE created_at < :before")
    fun dropEventsBefore(before: Long): Int

    @Query("UPDATE journal SET kind = :kind WHERE id = :id")
    fun setKind(id: Long, kind: String)

    @Query("DELETE FROM journal WHERE day < :day")
    fun dropJournalBefore(day: String): Int

    @Query("INSERT OR IGNORE INTO counters (org, day, kind, n) VALUES (:org, :day, :kind, 0)")
    fun ensureCounter(org: String, day: String, kind: String)

    /** No-op unless ensureCounter ran first for the same key. */
    @Query("UPDATE counters SET n = n + 1 WHERE org = :org AND day = :day AND kind = :kind")
    fun incCounter(org: String, day: String, kind: String)

    @Query("DELETE FROM counters WHERE day < :day")
    fun dropCountersBefore(day: String): Int

    /** Oldest queued event of the org, or null. */
    @Query("SELECT * FROM events WHERE org = :org ORDER BY id LIMIT 1")
    fun head(org: String): EventRow?

    @Query("SELECT COUNT(*) FROM events WHERE org = :org")
    fun eventCount(org: String): Int

    @Query("SELECT * FROM journal WHERE org = :org AND cmd = :cmd ORDER BY id DESC LIMIT 1")
    fun byCmd(org: String, cmd: Long): JournalRow?

    @Query("SELECT * FROM journal WHERE org = :org ORDER BY at DESC, id DESC LIMIT :limit")
    fun recent(org: String, limit: Int): List<JournalRow>

    @Query("SELECT n FROM counters WHERE org = :org AND day = :day AND kind = :kind")
    fun counter(org: String, day: String, kind: String): Int?
}
