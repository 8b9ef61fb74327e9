package asia.systemx.smsbridge

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.IBinder
import android.os.PowerManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * The gateway: polls each active org, sends the SMS the core hands over, reports their states,
 * and flushes the events queue. One worker thread; one foreground notification.
 */
class BridgeService : Service() {
    @Volatile private var running = false
    private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        channels(this)
        startForeground(1, status(this, getString(R.string.notif_status)))
        when (intent?.getStringExtra("reason")) {
            "boot" -> count(this, "started_after_boot")
            "update" -> count(this, "started_after_update")
        }
        Store.putLong(this, "service_started_at", System.currentTimeMillis())
        if (worker?.isAlive != true) {
            running = true
            worker = Thread({ loop() }, "bridge").apply { start() }
        }
        watchdog(this)
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        worker?.interrupt()
        super.onDestroy()
    }

    /** The system ends a dataSync service after its daily allowance: counted, and the service stops itself. */
    override fun onTimeout(startId: Int, fgsType: Int) {
        count(this, "stopped_by_system_n")
        stopSelf()
    }

    private fun loop() {
        runCatching { Crash.collectExits(this) }
        var cleaned = ""
        while (running) {
            Store.putLong(this, "last_loop_at", System.currentTimeMillis())
            val orgs = Store.orgs(this).filter { it.active }
            if (orgs.isEmpty()) { stopSelf(); return }
            orgs.forEach { runCatching { cycle(this, it) } }
            if (cleaned != Journal.day()) { cleaned = Journal.day(); cleanup(this) }
            Widget.update(this)
            try { Thread.sleep(POLL_MS) } catch (_: InterruptedException) { return }
        }
    }

    /** Receives the SMS sent / delivered broadcasts of the messages this service sends. */
    class SmsStatus : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val org = Store.org(ctx, intent.getStringExtra("org")) ?: return
            val state = if (intent.action == DELIVERED) "delivered"
                else if (resultCode == android.app.Activity.RESULT_OK) "sent" else "failed"
            val row = intent.getLongExtra("row", 0)
            val dao = BridgeDb.dao(ctx)
            // Every part of a long SMS brings the same broadcast: the row's state moves once.
            if (dao.byCmd(org.id, intent.getLongExtra("cmd", 0))?.let { it.id == row && it.kind == state } == true) return
            dao.setKind(row, state)
            Journal.bump(ctx, org.id, state)
            // Sends per SIM, for the day limits of sims_cfg.
            intent.getIntExtra("slot", -1).takeIf { it >= 0 && state == "sent" }?.let { Journal.bump(ctx, org.id, "sim$it") }
            val res = goAsync()
            Thread {
                report(ctx, org, intent.getLongExtra("cmd", 0), state, intent.getIntExtra("lease", 0))
                Widget.update(ctx)
                res.finish()
            }.start()
        }
    }

    companion object {
        const val POLL_MS = 5_000L
        const val SENT = "asia.systemx.smsbridge.SMS_SENT"
        const val DELIVERED = "asia.systemx.smsbridge.SMS_DELIVERED"

        fun start(ctx: Context, reason: String = "") {
            val i = Intent(ctx, BridgeService::class.java).putExtra("reason", reason)
            runCatching { ctx.startForegroundService(i) }.onFailure {
                // The system refuses a start from the background; counted for the report.
                Store.putLong(ctx, "start_refused_at", System.currentTimeMillis())
            }
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, BridgeService::class.java))
        }

        fun alert(ctx: Context, id: Int, @StringRes title: Int, @StringRes body: Int) {
            channels(ctx)
            val n = NotificationCompat.Builder(ctx, "bridge_alarm")
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(ctx.getString(title))
                .setContentText(ctx.getString(body))
                .setContentIntent(openApp(ctx))
                .setAutoCancel(true)
                .build()
            runCatching { ctx.getSystemService(NotificationManager::class.java).notify(id, n) }
        }

        private fun openApp(ctx: Context) = PendingIntent.getActivity(ctx, 20,
            Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)

        private fun status(ctx: Context, text: String): Notification =
            NotificationCompat.Builder(ctx, "bridge_status")
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(openApp(ctx))
                .setOngoing(true)
                .build()

        fun channels(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            listOf(
                Triple("bridge_status", R.string.channel_status, NotificationManager.IMPORTANCE_LOW),
                Triple("bridge_alarm", R.string.channel_alarm, NotificationManager.IMPORTANCE_HIGH),
                Triple("bridge_calls", R.string.channel_calls, NotificationManager.IMPORTANCE_HIGH),
                Triple("bridge_inbox", R.string.channel_inbox, NotificationManager.IMPORTANCE_DEFAULT),
            ).forEach { (id, name, imp) -> nm.createNotificationChannel(NotificationChannel(id, ctx.getString(name), imp)) }
        }

        private fun count(ctx: Context, key: String) = Store.putLong(ctx, key, Store.long(ctx, key) + 1)

        /** Repeating alarm for WatchdogReceiver. */
        private fun watchdog(ctx: Context) {
            val pi = PendingIntent.getBroadcast(ctx, 13, Intent(ctx, WatchdogReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            ctx.getSystemService(AlarmManager::class.java).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                android.os.SystemClock.elapsedRealtime() + 300_000L, 300_000L, pi)
        }

        /** True while this org's sending is held back: paused, over the daily limit, or within pace. */
        fun holding(ctx: Context, org: Org): Boolean {
            if (Store.pausedUntil(ctx, org).let { it.isNotEmpty() && it > utcNow() }) return true
            if ((BridgeDb.dao(ctx).counter(org.id, Journal.day(), "sent") ?: 0) >= Store.dailyLimit(ctx, org)) return true
            return System.currentTimeMillis() - Store.lastSentAt(ctx) < Store.intervalS(ctx, org) * 1000L
        }

        private fun utcNow(): String = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date())

        fun pollInfo(ctx: Context, wait: Boolean): PollInfo {
            val bm = ctx.getSystemService(BatteryManager::class.java)
            val pm = ctx.getSystemService(PowerManager::class.java)
            return PollInfo(
                battery = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
                charging = bm.isCharging,
                wait = wait,
                permSms = Setup.smsGranted(ctx),
                alarm = ctx.getSystemService(AlarmManager::class.java).canScheduleExactAlarms(),
                powerSave = pm.isPowerSaveMode,
                batteryOpt = !Setup.batteryFree(ctx),
                calls = Setup.granted(ctx, android.Manifest.permission.READ_PHONE_STATE),
                callLog = Setup.granted(ctx, android.Manifest.permission.READ_CALL_LOG),
                overlay = android.provider.Settings.canDrawOverlays(ctx),
                simSlot = Store.simSlot(ctx),
            )
        }

        /** One poll of one org: what the core says is stored, the SMS it hands over are sent. */
        fun cycle(ctx: Context, org: Org) {
            Scrub.remember(org.token)
            val r = try {
                Api.poll(ctx, org, pollInfo(ctx, holding(ctx, org)))
            } catch (e: ApiError) {
                if (e.revoked) revoke(ctx, org, e.message ?: "") else Store.setOnline(ctx, false, org)
                return
            } catch (e: Exception) {
                Store.setOnline(ctx, false, org)
                return
            }
            Store.setOnline(ctx, true, org)
            Store.putLong(ctx, "last_ok_at", System.currentTimeMillis())
            Release.apply(ctx, r)
            Store.saveLimits(ctx, r.optInt("interval_s", Store.intervalS(ctx, org)),
                r.optInt("daily_limit", Store.dailyLimit(ctx, org)), org)
            if (r.has("paused_until")) Store.putOstr(ctx, org, "paused_until", if (r.isNull("paused_until")) "" else r.optString("paused_until"))
            r.optJSONArray("sims_cfg")?.let { Store.putOstr(ctx, org, "sims_cfg", it.toString()) }
            r.optJSONObject("link")?.let { Store.putOstr(ctx, org, "link", it.toString()) }
            r.optString("inbound_mode").takeIf { it.isNotEmpty() }?.let { Store.putOstr(ctx, org, "inbound_mode", it) }
            if (BuildConfig.INBOUND) lists(ctx, org)
            r.optJSONObject("ussd")?.let { balance(ctx, org, it.optInt("slot"), it.optString("code")) }
            r.optJSONObject("call")?.let { if (Store.flag(ctx, "dial_on")) Calls.offer(ctx, org, it) }
            r.optJSONArray("sms")?.let { arr -> for (i in 0 until arr.length()) send(ctx, org, arr.getJSONObject(i)) }
            flush(ctx, org)
            runCatching { Crash.send(ctx, org) }
        }

        private fun revoke(ctx: Context, org: Org, reason: String) {
            Store.markRevoked(ctx, org.id, reason)
            Store.setOnline(ctx, false, org)
            alert(ctx, 12, R.string.revoked_t, R.string.revoked_alert)
        }

        /** Sends one SMS from the core through the chosen SIM; a journal row follows its states. */
        fun send(ctx: Context, org: Org, m: JSONObject) {
            val phone = m.optString("phone")
            val text = m.optString("text")
            Scrub.remember(phone)
            val cmd = m.optLong("id")
            val lease = m.optInt("lease_no")
            val dao = BridgeDb.dao(ctx)
            val row = dao.addJournal(JournalRow(0, org.id, Journal.day(), System.currentTimeMillis(), "queued", phone, text, cmd))
            val slot = pickSim(ctx, org, m.optInt("sim_slot", -1).takeIf { it >= 0 } ?: Store.simSlot(ctx))
                ?: return report(ctx, org, cmd, "failed", lease).also { dao.setKind(row, "failed") }
            fun pi(action: String, code: Int) = PendingIntent.getBroadcast(ctx, code,
                Intent(action).setClass(ctx, SmsStatus::class.java)
                    .putExtra("org", org.id).putExtra("row", row).putExtra("cmd", cmd).putExtra("lease", lease).putExtra("slot", slot),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            try {
                val sms = smsManager(ctx, slot)
                val parts = sms.divideMessage(text)
                val sent = ArrayList(parts.map { pi(SENT, row.toInt() * 2) })
                val delivered = ArrayList(parts.map { pi(DELIVERED, row.toInt() * 2 + 1) })
                sms.sendMultipartTextMessage(phone, null, parts, sent, delivered)
                Store.markSent(ctx)
            } catch (e: Exception) {
                dao.setKind(row, "failed")
                report(ctx, org, cmd, "failed", lease)
            }
        }

        /** The SIM asked for, unless sims_cfg pauses it or its day limit is used up; then another SIM that can; null when none can. */
        fun pickSim(ctx: Context, org: Org, wanted: Int): Int? {
            val cfg = runCatching { JSONArray(Store.ostr(ctx, org, "sims_cfg", "[]")) }.getOrDefault(JSONArray())
            if (cfg.length() == 0) return wanted
            fun usable(slot: Int) = (0 until cfg.length()).map { cfg.getJSONObject(it) }.filter { it.optInt("slot") == slot }.all {
                !it.optBoolean("paused") && (it.optInt("limit") <= 0 ||
                    (BridgeDb.dao(ctx).counter(org.id, Journal.day(), "sim$slot") ?: 0) < it.optInt("limit"))
            }
            return ((if (wanted >= 0) listOf(wanted) else emptyList()) + Sims.list(ctx).map { it.slot }).firstOrNull { usable(it) }
        }

        private fun smsManager(ctx: Context, slot: Int): SmsManager {
            val base = ctx.getSystemService(SmsManager::class.java)
            // Auto: the system's default SMS subscription.
            val id = if (slot < 0) SmsManager.getDefaultSmsSubscriptionId()
                else ctx.getSystemService(SubscriptionManager::class.java)
                    .getActiveSubscriptionInfoForSimSlotIndex(slot)?.subscriptionId ?: -1
            return if (id < 0) base else base.createForSubscriptionId(id)
        }

        /** The allow list and quick replies, refreshed every 10 minutes. */
        private fun lists(ctx: Context, org: Org) {
            val key = Store.key(org, "lists_at")
            if (System.currentTimeMillis() - Store.long(ctx, key) < 600_000) return
            runCatching {
                val hashes = Api.allowList(ctx, org).optJSONArray("hashes")
                Store.putOstr(ctx, org, "allow_hashes", (0 until (hashes?.length() ?: 0)).joinToString(",") { hashes!!.getString(it) })
                Store.putOstr(ctx, org, "quick", Api.quickReplies(ctx, org).optJSONArray("items")?.toString() ?: "[]")
                Store.putLong(ctx, key, System.currentTimeMillis())
            }
        }

        /** Runs the core's balance code on a SIM; the answer goes to Api.ussd (an SMS answer: Inbound). */
        fun balance(ctx: Context, org: Org, slot: Int, code: String) {
            Store.putLong(ctx, Store.key(org, "ussd_at"), System.currentTimeMillis())
            val sub = ctx.getSystemService(SubscriptionManager::class.java).getActiveSubscriptionInfoForSimSlotIndex(slot)
            val tm = ctx.getSystemService(TelephonyManager::class.java).let { if (sub == null) it else it.createForSubscriptionId(sub.subscriptionId) }
            runCatching {
                tm.sendUssdRequest(code, object : TelephonyManager.UssdResponseCallback() {
                    override fun onReceiveUssdResponse(t: TelephonyManager, request: String, response: CharSequence) {
                        Thread { runCatching { Api.ussd(ctx, org, slot, response.toString(), "ussd", "") } }.start()
                    }
                }, android.os.Handler(android.os.Looper.getMainLooper()))
            }
        }

        /** An event to the core; when that fails it waits in the events queue. True when sent now. */
        fun event(ctx: Context, org: Org, ev: JSONObject, key: String): Boolean = try {
            Api.send(ctx, org, ev)
            true
        } catch (e: Exception) {
            queue(ctx, org, ev, key)
            false
        }

        private fun queue(ctx: Context, org: Org, ev: JSONObject, key: String) =
            BridgeDb.dao(ctx).addEvent(EventRow(0, org.id, key, ev.getString("t"), ev.toString(), System.currentTimeMillis(), 0))

        /** A state to the core; when that fails it waits in the events queue. */
        fun report(ctx: Context, org: Org, cmd: Long, state: String, lease: Int) {
            try {
                Api.status(ctx, org, cmd, state, lease)
            } catch (e: Exception) {
                queue(ctx, org, JSONObject().put("t", "status").put("id", cmd).put("state", state).put("lease_no", lease), "status:$cmd:$state")
            }
        }

        /** Sends queued events oldest first; stops at the first failure. */
        fun flush(ctx: Context, org: Org) {
            val dao = BridgeDb.dao(ctx)
            while (true) {
                val e = dao.head(org.id) ?: return
                try {
                    Api.send(ctx, org, JSONObject(e.payload))
                    dao.dropEvent(e.id)
                } catch (x: Exception) {
                    dao.tried(e.id)
                    return
                }
            }
        }

        /** Events older than a week, journal and counters older than 30 days are dropped. */
        fun cleanup(ctx: Context) {
            val dao = BridgeDb.dao(ctx)
            val now = System.currentTimeMillis()
            dao.dropEventsBefore(now - 7 * 86_400_000L)
            val old = Journal.day(now - 30 * 86_400_000L)
            dao.dropJournalBefore(old)
            dao.dropCountersBefore(old)
        }
    }
}
