/*
 * Shows a status line and message counts on each placed widget, and a tap opens MainActivity. Both
 * onUpdate and update route into render, which builds the views once per call.
 */
package asia.systemx.smsbridge

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

// Home-screen widget: connection status and message counts from Store/Journal.
// Tap → dashboard.
class Widget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, manager: AppWidgetManager, ids: IntArray) = render(ctx, manager, ids)

    companion object {
        // The first true branch wins. An unpaired device shows unpaired even without SMS
        // permission, and a paused active organisation shows paused even while online.
        fun status(ctx: Context): String = ctx.getString(when {
            !Store.paired(ctx) -> R.string.st_unpaired
            !Setup.smsGranted(ctx) -> R.string.st_noperm
            Store.orgs(ctx).any { it.active && Store.pausedUntil(ctx, it).isNotEmpty() } -> R.string.st_paused
            Store.anyOnline(ctx) -> R.string.st_connected
            else -> R.string.st_offline
        })

        // Passes the sent, delivered and inbound totals to the format string in that order.
        fun counts(ctx: Context) = ctx.getString(R.string.widget_counts,
            Journal.total(ctx, "sent"), Journal.total(ctx, "delivered"), Journal.total(ctx, "inbound"))

        private fun render(ctx: Context, manager: AppWidgetManager, ids: IntArray) {
            if (ids.isEmpty()) return
            val open = PendingIntent.getActivity(ctx, 21, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE)
            // One RemoteViews is built and reused for every id, so all placed widgets show
            // identical text.
            val views = RemoteViews(ctx.packageName, R.layout.widget_bridge).apply {
                setTextViewText(R.id.w_status, ctx.getString(R.string.widget_status, status(ctx)))
                setTextViewText(R.id.w_counts, counts(ctx))
                setOnClickPendingIntent(R.id.w_root, open)
            }
            for (id in ids) manager.updateAppWidget(id, views)
        }

        // Re-renders all placed widgets; no-op when none is placed, and failures are swallowed.
        fun update(ctx: Context) {
            runCatching {
                val manager = AppWidgetManager.getInstance(ctx)
                // Only this provider's widget ids are fetched, and with none placed the empty
                // array hits render's early return.
                render(ctx, manager, manager.getAppWidgetIds(ComponentName(ctx, Widget::class.java)))
            }
        }
    }
}
