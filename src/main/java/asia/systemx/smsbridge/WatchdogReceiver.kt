package asia.systemx.smsbridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Restarts the worker when its loop has been silent for more than 3 minutes.
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (!Store.paired(ctx)) return
        val elapsed = System.currentTimeMillis() - Store.long(ctx, "last_loop_at")
        // 180_000 ms is 3 minutes; a heartbeat exactly 3 minutes old is not yet silent.
        if (elapsed > 180_000L) {
            Store.putFlag(ctx, "was_restarted", true)
            BridgeService.alert(ctx, 13, R.string.alarm_restarted_t, R.string.alarm_restarted_b)
            BridgeService.start(ctx, "watchdog")
        }
    }
}
