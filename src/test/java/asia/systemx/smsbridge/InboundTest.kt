/*
 * Sends built SMS broadcasts through SmsReceiver and checks filtering, forwarding, quick replies
 * and USSD balance answers against the core. pdu builds the raw bytes a radio hands over, receive
 * wraps them as an SMS_RECEIVED broadcast, and journal reads the org's latest ten rows, newest
 * first. Tests that need inbound reading return early when BuildConfig.INBOUND is false. The
 * UssdRadio shadow records USSD codes and answers with a scripted operator reply.
 */
package asia.systemx.smsbridge

import android.app.NotificationManager
import android.content.Intent
import android.provider.Telephony
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import radio.UssdRadio

@Config(shadows = [UssdRadio::class])
class InboundTest : AppTest() {
    private val client = "+79001112233"

    /** A GSM SMS-DELIVER PDU in UCS-2, as the radio hands it over. */
    private fun pdu(from: String, text: String): ByteArray = ByteArrayOutputStream().apply {
        // The leading plus is stripped here and only decides the type byte written next.
        val digits = from.trimStart('+')
        // The address length byte counts digits, not bytes.
        write(0); write(0x04); write(digits.length); write(if (from.startsWith("+")) 0x91 else 0x81)
        (digits + "F").chunked(2).filter { it.length == 2 }.forEach { write(Integer.parseInt("${it[1]}${it[0]}", 16)) }
        write(0); write(0x08)
        write(byteArrayOf(0x62, 0x21, 0x71, 0x21, 0, 0, 0))
        // The user-data length is a single byte holding the byte count, so texts must stay under
        // 128 UTF-16 units.
        val ud = text.toByteArray(Charsets.UTF_16BE)
        write(ud.size); write(ud)
    }.toByteArray()

    private fun receive(from: String, text: String) = app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        .setClass(app, SmsReceiver::class.java).putExtra("pdus", arrayOf<Any>(pdu(from, text))).putExtra("format", "3gpp"))

    private fun journal(org: Org) = BridgeDb.dao(app).recent(org.id, 10)

    @Test
    fun anAllowedNumbersSmsIsJournaledAndForwardedAnotherIsSkipped() {
        val org = paired()
        // Only the client's hash is allowed. The cycle fetches that list into the org's settings
        // before the SMS arrives.
        core.setAllowHashes(Inbound.hash(client))
        BridgeService.cycle(app, org)
        receive(client, "Добрый день, заказ готов?")
        // The send flavour reads no inbound SMS.
        if (!BuildConfig.INBOUND) return idle().also { assertTrue(journal(org).isEmpty()) }
        until("forwarded") { core.received("/inbound").any { it.body().contains("заказ готов") } }
        receive("+79995550000", "реклама")
        // The refused number still adds a journal row, but without its text, so the journal
        // reaches two rows.
        until("skipped") { journal(org).size == 2 }
        // Newest row first.
        assertEquals(listOf("skipped" to "", "inbound" to "Добрый день, заказ готов?"), journal(org).map { it.kind to it.text })
        assertFalse(core.received("/inbound").any { it.body().contains("реклама") })
        // Only the allowed SMS is counted as inbound.
        assertEquals(1, Journal.count(app, "inbound"))
    }

    @Test
    fun filterRules() {
        val org = paired()
        // A formatted 8 (900) number matches its digits-only 8-prefixed form, but not the +7 form
        // of the same line.
        Store.putOstr(app, org, "allow_hashes", Inbound.hash("8 (900) 111-22-33") + ",abc")
        assertTrue(Inbound.kept(app, org, "89001112233"))
        assertFalse(Inbound.kept(app, org, client))
        // Mode all keeps every number. Under mode clients, turning the filter switch off also
        // keeps every number.
        Store.putOstr(app, org, "inbound_mode", "all")
        assertTrue(Inbound.kept(app, org, client))
        Store.putOstr(app, org, "inbound_mode", "clients")
        Store.putFlag(app, "filter_on", false)
        assertTrue(Inbound.kept(app, org, client))
    }

    @Test
    fun aQuickReplyReachesTheCore() {
        if (!BuildConfig.INBOUND) return
        val org = paired()
        core.setAllowHashes(Inbound.hash(client))
        // The button's title and the full text it sends.
        core.setQuickReplies("Перезвоню", "Перезвоню через 10 минут")
        BridgeService.cycle(app, org)
        receive(client, "Вы где?")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        until("offered") { nm.allNotifications.isNotEmpty() }
        // One notification with one quick-reply action. Broadcasting its saved intent does what a
        // tap would do.
        val action = nm.allNotifications.single().actions.single()
        assertEquals("Перезвоню", action.title)
        app.sendBroadcast(shadowOf(action.actionIntent).savedIntent)
        until("replied") { core.received("/reply").any { it.body().contains("Перезвоню через 10 минут") && it.body().contains("79001112233") } }
        until("toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.qr_sent) }
    }

    @Test
    fun aBalanceAnswerReachesTheCoreByUssdOrByTheOperatorsSms() {
        val org = paired()
        UssdRadio.operatorReply = "Баланс 120.50 р."
        // The poll asks for a USSD code on slot 0, which UssdRadio records and answers.
        core.askInPoll("ussd", """{"slot":0,"code":"*100#"}""")
        BridgeService.cycle(app, org)
        assertEquals("*100#", UssdRadio.lastCode)
        until("ussd") { core.received("/ussd").any { it.body().contains("120.50") && it.body().contains("\"source\":\"ussd\"") } }
        // Repeats cycles until the link the core returns carries the parsed balance.
        until("balance in the link") { BridgeService.cycle(app, org); Store.ostr(app, org, "link", "").contains("\"balance\":\"120.50\"") }
        if (!BuildConfig.INBOUND) return
        // An SMS from the short operator sender goes to /ussd as a balance answer and is not
        // journaled.
        receive("111", "Ваш баланс 99 р.")
        until("sms answer") { core.received("/ussd").any { it.body().contains("99 р.") && it.body().contains("\"sender\":\"111\"") } }
        assertTrue(journal(org).isEmpty())
    }
}
