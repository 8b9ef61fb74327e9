/*
 * Reads each setup step from the platform, or for autostart from a stored flag, and gathers them
 * into State, whose done count goes from 0 to 4. permissionsToAsk builds the runtime request list,
 * adding RECEIVE_SMS only when BuildConfig.INBOUND is set and POST_NOTIFICATIONS only on API 33 or
 * later.
 */
package asia.systemx.smsbridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager

/** The setup steps the dashboard counts: SMS, notifications, battery optimisation, autostart. */
object Setup {
    class State(val sms: Boolean, val notif: Boolean, val battery: Boolean, val autostart: Boolean) {
        /**
         * Counts the true flags. For example, SMS and notifications granted plus autostart
         * confirmed give 3, while the battery step is still open.
         */
        val done: Int get() = listOf(sms, notif, battery, autostart).count { it }
    }

    fun permissionsToAsk(): Array<String> = listOfNotNull(
        Manifest.permission.SEND_SMS,
        Manifest.permission.READ_PHONE_STATE,
        if (BuildConfig.INBOUND) Manifest.permission.RECEIVE_SMS else null,
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null,
    ).toTypedArray()

    fun granted(ctx: Context, p: String) = ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    fun smsGranted(ctx: Context): Boolean = granted(ctx, Manifest.permission.SEND_SMS)

    /**
     * Below API 33 notifications need no runtime grant, so this step counts as done.
     */
    fun notifGranted(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 || granted(ctx, Manifest.permission.POST_NOTIFICATIONS)

    /**
     * If PowerManager is missing, the == true comparison yields false instead of throwing.
     */
    fun batteryFree(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(ctx.packageName) == true

    // Autostart can't be read from the system: the user confirms it on the permissions screen.
    fun state(ctx: Context) = State(smsGranted(ctx), notifGranted(ctx), batteryFree(ctx), Store.flag(ctx, "autostart_done"))
}
