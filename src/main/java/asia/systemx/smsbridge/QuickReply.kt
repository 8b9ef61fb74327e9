package asia.systemx.smsbridge

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationCompat
import kotlin.concurrent.thread
import org.json.JSONObject

/** Quick replies to forwarded SMS; the settings toggle stores "quick_on". */
object QuickReply {
    fun enabled(ctx: Context): Boolean = Store.flag(ctx, "quick_on", true)

    /** A notification for a forwarded SMS whose actions are the org's quick replies. */
    fun offer(ctx: Context, org: Org, from: String, text: String) {
        val replies = Store.quickReplies(ctx, org)
        if (!enabled(ctx) || replies.isEmpty()) return
        BridgeService.channels(ctx)
        val id = 8000 + (from.hashCode() and 0xfff)
        val b = NotificationCompat.Builder(ctx, "bridge_inbox")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(ctx.getString(R.string.qr_title))
            .setContentText("$from: $text")
            .setAutoCancel(true)
        replies.take(3).forEachIndexed { i, (title, body) ->
            val send = Intent(ctx, Send::class.java).putExtra("org", org.id).putExtra("phone", from)
                .putExtra("text", body).putExtra("id", id)
            b.addAction(0, title, PendingIntent.getBroadcast(ctx, id * 4 + i, send,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        runCatching { ctx.getSystemService(NotificationManager::class.java).notify(id, b.build()) }
    }

    /** A chosen quick reply goes to the core as a `reply` event. */
    class Send : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val org = Store.org(ctx, intent.getStringExtra("org")) ?: return
            ctx.getSystemService(NotificationManager::class.java).cancel(intent.getIntExtra("id", 0))
            val res = goAsync()
            thread {
                val phone = intent.getStringExtra("phone") ?: ""
                val sent = BridgeService.event(ctx, org, JSONObject().put("t", "reply").put("phone", phone)
                    .put("text", intent.getStringExtra("text")), "reply:${System.currentTimeMillis()}:$phone")
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(ctx, if (sent) R.string.qr_sent else R.string.qr_queued, Toast.LENGTH_SHORT).show()
                }
                res.finish()
            }
        }
    }
}
