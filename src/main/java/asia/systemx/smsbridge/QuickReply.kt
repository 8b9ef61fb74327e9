package asia.systemx.smsbridge

import android.content.Context

/** Quick replies to forwarded SMS; the settings toggle stores "quick_on". */
object QuickReply {
    fun enabled(ctx: Context): Boolean = Store.flag(ctx, "quick_on", true)
}
