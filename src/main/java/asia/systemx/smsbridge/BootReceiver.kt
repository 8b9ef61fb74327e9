package asia.systemx.smsbridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Starts the service again after a reboot or an app update.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (!Store.paired(ctx)) return
        BridgeService.start(ctx, if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) "update" else "boot")
    }
}
