/*
 * Asks the server for an after-call action menu for a phone number and posts it as one
 * notification whose buttons open links, choosing each action's Team or Cabinet link by whether
 * the Team package is installed.
 */
package asia.systemx.smsbridge

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat

/** После звонка — уведомление с 1–3 действиями от ядра.
 *  Ведёт в приложение (Team, если стоит, иначе Cabinet).
 *  Молча ничего не делает, если нет действий или ядро недоступно. */
object AfterCall {

    private const val TEAM = "asia.systemx.team"

    fun teamInstalled(ctx: Context): Boolean = try {
        ctx.packageManager.getPackageInfo(TEAM, 0); true
    } catch (_: Throwable) { false }

    fun offer(ctx: Context, org: Org, phone: String) {
        // Any network, HTTP or parse failure ends the offer silently, before anything is built.
        val obj = try { Api.afterCall(ctx, org, phone) } catch (_: Throwable) { return }
        val actions = obj.optJSONArray("actions") ?: return
        val teamAvail = teamInstalled(ctx)
        // A missing name gives "" and a JSON null gives "null"; both fall back to the
        // unknown-caller string.
        val name = obj.optJSONObject("card")?.optString("name")
            ?.takeIf { it.isNotEmpty() && it != "null" } ?: ctx.getString(R.string.ac_unknown)

        // The notification auto-cancels on tap and expires after 15 × 60 × 1000 = 900000 ms.
        val b = NotificationCompat.Builder(ctx, "bridge_calls")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(ctx.getString(R.string.ac_title, name))
            .setContentText(ctx.getString(if (teamAvail) R.string.ac_text_team else R.string.ac_text_cab))
            .setAutoCancel(true)
            .setTimeoutAfter(15 * 60 * 1000L)
        // At most three actions become buttons; request codes 700, 701 and 702 keep their
        // PendingIntents distinct.
        for (i in 0 until minOf(3, actions.length())) {
            val a = actions.getJSONObject(i)
            val dest = a.optString(if (teamAvail) "team" else "cabinet")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(dest))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pi = PendingIntent.getActivity(ctx, 700 + i, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            b.addAction(0, a.optString("label"), pi)
        }
        // The fixed id 7001 makes each offer replace the previous one; errors while posting are
        // swallowed.
        try { ctx.getSystemService(NotificationManager::class.java).notify(7001, b.build()) } catch (_: Throwable) {}
    }
}
