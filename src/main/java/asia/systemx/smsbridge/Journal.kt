package asia.systemx.smsbridge

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Today's counters, read from the counters table. */
object Journal {
    /** Day key "yyyy-MM-dd" in local time; journal and counter rows use the same key. */
    fun day(t: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(t))

    /** Adds one to today's counter of kind for the org. */
    fun bump(ctx: Context, org: String, kind: String) = BridgeDb.dao(ctx).run {
        ensureCounter(org, day(), kind)
        incCounter(org, day(), kind)
    }

    /** Today's count of kind for the current org; 0 when there is none. */
    fun count(ctx: Context, kind: String): Int {
        val org = Store.current(ctx) ?: return 0
        return BridgeDb.dao(ctx).counter(org.id, day(), kind) ?: 0
    }

    /** Today's count of kind summed over all orgs. */
    fun total(ctx: Context, kind: String): Int {
        val dao = BridgeDb.dao(ctx)
        val d = day()
        return Store.orgs(ctx).sumOf { dao.counter(it.id, d, kind) ?: 0 }
    }
}
