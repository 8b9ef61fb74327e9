/*
 * Turns the phone's call-state broadcasts into call records and notifications, and runs
 * call-through offers. CallReceiver hands each state to one worker thread, which calls
 * Calls.state. Calls.state keeps the previous state, the number and the ring and answer times in
 * Store across broadcasts. It shows the caller card while ringing and, on the return to idle,
 * sends a `call` event and the after-call offer. Calls.offer posts a notification whose tap opens
 * CallResultActivity, which opens the dialer and later sends a `call_result` event with the
 * outcome.
 */
package asia.systemx.smsbridge

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import kotlin.concurrent.thread
import org.json.JSONObject

/** The phone's call states, handed to Calls. */
class CallReceiver : BroadcastReceiver() {
    /**
     * Nothing is queued when the calls module is off, when the broadcast has no state, or when
     * there is no current org or it is inactive. A missing number is passed on as an empty string.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        if (!Release.moduleOn(ctx, "calls")) return
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        val org = Store.current(ctx)?.takeIf { it.active } ?: return
        // The number comes only with the call-log permission.
        @Suppress("DEPRECATION") val phone = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) ?: ""
        // goAsync keeps the broadcast alive after onReceive returns. Because runCatching wraps the
        // work, finish is still reached when Calls.state throws.
        val res = goAsync()
        // One at a time, in the order the states came.
        worker.execute {
            runCatching { Calls.state(ctx, org, state, phone) }
            res.finish()
        }
    }

    /**
     * Held in the companion, so every receiver instance feeds the same single thread.
     */
    companion object { private val worker = java.util.concurrent.Executors.newSingleThreadExecutor() }
}

/** Caller card while ringing; a `call` event and the after-call offer when a call ends; call-through. */
object Calls {
    private val IDLE = TelephonyManager.EXTRA_STATE_IDLE

    /**
     * Synchronized on Calls. The stored call_state is read first and written last, so each
     * broadcast is judged against the one before it. Example: IDLE→RINGING sets call_start,
     * RINGING→OFFHOOK sets call_answered, and OFFHOOK→IDLE sends direction in, answered true and
     * the seconds since the answer.
     */
    @Synchronized
    fun state(ctx: Context, org: Org, state: String, phone: String) {
        val prev = Store.str(ctx, "call_state", IDLE)
        val now = System.currentTimeMillis()
        // Each non-empty number overwrites call_phone, so the idle branch can still report it when
        // the idle broadcast carries none.
        if (phone.isNotEmpty()) { Scrub.remember(phone); Store.putStr(ctx, "call_phone", phone) }
        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                // Only the first ringing after idle resets the times; a repeated ringing keeps the
                // first start.
                if (prev == IDLE) { Store.putLong(ctx, "call_start", now); Store.putLong(ctx, "call_answered", 0) }
                // The state comes twice; the card once, when the number is known.
                if (phone.isNotEmpty()) card(ctx, org, phone)
            }
            // A repeated off-hook is ignored, so call_answered keeps the first pick-up time.
            TelephonyManager.EXTRA_STATE_OFFHOOK -> if (prev != state) {
                // Off-hook straight from idle is an outgoing call: a start of 0 marks it, and the
                // answer time is the dial time.
                if (prev == IDLE) Store.putLong(ctx, "call_start", 0)
                Store.putLong(ctx, "call_answered", now)
            }
            IDLE -> {
                // Idle after idle does nothing. Returning here also skips the call_state write,
                // which already holds IDLE.
                if (prev == IDLE) return
                // Removes the caller card (id 7002) once the call ends.
                ctx.getSystemService(NotificationManager::class.java).cancel(7002)
                val number = Store.str(ctx, "call_phone")
                val answered = Store.long(ctx, "call_answered")
                // An outgoing call starts off-hook, with no ringing before it.
                val incoming = Store.long(ctx, "call_start") > 0
                // With no number known there is no event and no offer, but call_phone and
                // call_state are still reset.
                if (number.isNotEmpty()) {
                    // duration is whole seconds since the answer, truncated: answered at 10 000 ms
                    // and idle at 75 900 ms give 65. A missed call gives answered false and a
                    // duration of 0. The last argument is a key built from the end time and the
                    // number.
                    BridgeService.event(ctx, org, JSONObject().put("t", "call").put("phone", number)
                        .put("direction", if (incoming) "in" else "out").put("answered", answered > 0)
                        .put("duration", if (answered > 0) (now - answered) / 1000 else 0), "call:$now:$number")
                    AfterCall.offer(ctx, org, number)
                }
                // Cleared so the next call does not inherit this number.
                Store.putStr(ctx, "call_phone", "")
            }
        }
        Store.putStr(ctx, "call_state", state)
    }

    /** What the core knows of a ringing number, as a notification. */
    private fun card(ctx: Context, org: Org, phone: String) {
        // A failed lookup, or a reply without `card`, leaves no notification.
        val c = runCatching { Api.caller(ctx, org, phone).optJSONObject("card") }.getOrNull() ?: return
        val lines = listOfNotNull(
            c.optString("order").takeIf { it.isNotEmpty() }?.let { ctx.getString(R.string.caller_order, it) },
            c.optString("visit").takeIf { it.isNotEmpty() }?.let { ctx.getString(R.string.caller_visit, it) },
        )
        // Only an https link becomes the tap target; otherwise the card has no content intent.
        val open = c.optString("url").takeIf { it.startsWith("https://") }?.let {
            PendingIntent.getActivity(ctx, 7003, Intent(Intent.ACTION_VIEW, Uri.parse(it)), PendingIntent.FLAG_IMMUTABLE)
        }
        // The text falls back in order: the order and visit lines joined with a dot, else the tap
        // hint when there is a link, else the number. The card times out after two minutes.
        notify(ctx, 7002, NotificationCompat.Builder(ctx, "bridge_calls")
            .setContentTitle(c.optString("name").ifEmpty { ctx.getString(R.string.caller_known) })
            .setContentText(lines.joinToString(" · ").ifEmpty { if (open != null) ctx.getString(R.string.caller_tap) else phone })
            .setContentIntent(open)
            .setTimeoutAfter(120_000))
    }

    /** The core asks this phone to call a client: an offer that opens the dialer and then the result screen. */
    fun offer(ctx: Context, org: Org, call: JSONObject) {
        // Fields missing from the call object become 0 or empty strings through optLong and
        // optString.
        val i = Intent(ctx, CallResultActivity::class.java).putExtra("org", org.id).putExtra("id", call.optLong("id"))
            .putExtra("phone", call.optString("phone")).putExtra("name", call.optString("name"))
        // The fixed request code with FLAG_UPDATE_CURRENT, together with the fixed notification id
        // below, means a newer offer replaces both the extras and the notification of an earlier
        // one.
        val pi = PendingIntent.getActivity(ctx, 7004, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        notify(ctx, 7004, NotificationCompat.Builder(ctx, "bridge_calls")
            .setContentTitle(ctx.getString(R.string.call_offer_t))
            .setContentText(ctx.getString(R.string.call_offer_b) + "\n" + listOf(call.optString("name"), call.optString("phone")).filter { it.isNotEmpty() }.joinToString(" · "))
            .setContentIntent(pi)
            .addAction(0, ctx.getString(R.string.call_offer_btn), pi))
    }

    /**
     * Channels are set up before each post. A failing notify is swallowed, so a card or offer may
     * not show at all.
     */
    private fun notify(ctx: Context, id: Int, b: NotificationCompat.Builder) {
        BridgeService.channels(ctx)
        runCatching { ctx.getSystemService(NotificationManager::class.java).notify(id, b.setSmallIcon(R.drawable.ic_notify).setAutoCancel(true).build()) }
    }
}

/** Call-through: dials the client, then records whether the call reached them (`call_result`). */
class CallResultActivity : AppCompatActivity() {
    /**
     * Read from the intent on each use; empty when the extra is missing.
     */
    private val phone get() = intent.getStringExtra("phone") ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dials only on a fresh start: a recreated activity (savedInstanceState not null) does not
        // reopen the dialer.
        if (savedInstanceState == null) dial()
        // The screen gets three callbacks: redial, save the outcome, and close.
        setContentView(Screens.callResult(Kit(this), intent.getStringExtra("name") ?: "", phone, { dial() },
            { reached, note -> save(reached, note) }) { finish() })
    }

    private fun dial() {
        // ACTION_DIAL only fills in the number in the dialer; the user places the call.
        try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
        catch (_: ActivityNotFoundException) { Toast.makeText(this, R.string.call_no_dialer, Toast.LENGTH_LONG).show() }
    }

    private fun save(reached: Boolean, note: String) {
        // Without the org the screen just closes and nothing is sent.
        val org = Store.org(this, intent.getStringExtra("org")) ?: return finish()
        val ev = JSONObject().put("t", "call_result").put("id", intent.getLongExtra("id", 0)).put("phone", phone)
            .put("reached", reached).put("note", note)
        // The event is handed over off the UI thread; the toast and finish then run back on it.
        thread {
            BridgeService.event(this, org, ev, "call_result:${ev.optLong("id")}:$phone")
            runOnUiThread { Toast.makeText(this, R.string.call_saved, Toast.LENGTH_SHORT).show(); finish() }
        }
    }
}
