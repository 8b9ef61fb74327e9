package asia.systemx.smsbridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

/** Received SMS (full flavour) handed to Inbound. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (!BuildConfig.INBOUND || !Release.moduleOn(ctx, "inbound")) return
        val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        val slot = intent.getIntExtra("android.telephony.extra.SLOT_INDEX", -1)
        val res = goAsync()
        thread {
            // Parts of one long SMS come together; they are joined per sender.
            msgs.groupBy { it.originatingAddress ?: "" }.forEach { (from, parts) ->
                runCatching { Inbound.received(ctx, from, parts.joinToString("") { it.messageBody ?: "" }, slot) }
            }
            res.finish()
        }
    }
}

object Inbound {
    /** The core's allow list holds SHA-256 hashes of the numbers' digits, not the numbers. */
    fun hash(phone: String): String = MessageDigest.getInstance("SHA-256")
        .digest(phone.filter { it.isDigit() }.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Kept unless the filter is on and the org forwards only its clients' numbers. */
    fun kept(ctx: Context, org: Org, from: String): Boolean =
        !Store.filterOn(ctx) || Store.inboundMode(ctx, org) == "all" || hash(from) in Store.allowHashes(ctx, org)

    fun received(ctx: Context, from: String, text: String, slot: Int) {
        Scrub.remember(from)
        val dao = BridgeDb.dao(ctx)
        val now = System.currentTimeMillis()
        for (org in Store.orgs(ctx).filter { it.active }) {
            // The operator's reply to a balance request (a short sender) is a balance answer.
            if (from.count { it.isDigit() } < 7 && now - Store.long(ctx, Store.key(org, "ussd_at")) < 600_000) {
                runCatching { Api.ussd(ctx, org, slot, text, "sms", from) }
                continue
            }
            val keep = kept(ctx, org, from)
            // A filtered SMS leaves only its number in the journal.
            dao.addJournal(JournalRow(0, org.id, Journal.day(), now, if (keep) "inbound" else "skipped", from, if (keep) text else "", 0))
            if (!keep) continue
            Journal.bump(ctx, org.id, "inbound")
            BridgeService.event(ctx, org, JSONObject().put("t", "inbound").put("phone", from).put("text", text)
                .put("at", now).put("sim_slot", slot), "in:$now:$from")
            QuickReply.offer(ctx, org, from, text)
        }
        Widget.update(ctx)
    }
}
