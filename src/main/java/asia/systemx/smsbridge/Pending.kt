package asia.systemx.smsbridge

import android.content.Context

/** Outbound events still queued for an org. */
object Pending {
    fun size(ctx: Context, org: Org): Int = BridgeDb.dao(ctx).eventCount(org.id)
}
