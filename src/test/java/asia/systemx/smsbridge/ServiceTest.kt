package asia.systemx.smsbridge

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.telephony.SmsManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager

class ServiceTest : AppTest() {
    // The phone's default SMS SIM has subscription id 1.
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1))

    @Before
    fun sim() = ShadowSmsManager.setDefaultSmsSubscriptionId(1)

    private fun states(cmd: Long) = core.received("/status").map { it.body() }
        .filter { "\"id\":$cmd," in it }.map { Regex("\"state\":\"(\\w+)\"").find(it)!!.groupValues[1] }

    @Test
    fun anSmsFromTheCoreIsSentAndItsStatesReachTheCore() {
        val org = paired()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val text = "Ваш код 1234. ".repeat(8)
        val cmd = core.queueSms(org.token, "+79001112233", text, -1)
        BridgeService.cycle(app, org)
        val p = sms.lastSentMultipartTextMessageParams
        assertEquals("+79001112233", p.destinationAddress)
        assertTrue(p.parts.size > 1)
        assertEquals(text, p.parts.joinToString(""))
        assertEquals("queued", BridgeDb.dao(app).byCmd(org.id, cmd)!!.kind)
        // The radio's part: each part's sent broadcast with its result, then the delivery reports.
        p.sentIntents.forEach { app.sendOrderedBroadcast(shadowOf(it).savedIntent, null, null, null, Activity.RESULT_OK, null, null); idle() }
        until("sent reported") { states(cmd) == listOf("sent") }
        p.deliveryIntents.forEach { app.sendBroadcast(shadowOf(it).savedIntent) }
        until("delivered reported") { states(cmd) == listOf("sent", "delivered") }
        assertEquals("delivered", BridgeDb.dao(app).byCmd(org.id, cmd)!!.kind)
        assertEquals(1, Journal.count(app, "sent"))
        assertEquals(1, Journal.count(app, "delivered"))
        assertTrue(Store.online(app, org))
    }

    @Test
    fun aReportThatFailsWaitsInTheQueueAndIsSentLater() {
        val org = paired()
        BridgeService.report(app, org.copy(api = "https://localhost:1/api"), 77, "failed", 2)
        assertEquals(1, Pending.size(app, org))
        BridgeService.flush(app, org)
        assertEquals(0, Pending.size(app, org))
        assertEquals(listOf("failed"), states(77))
    }

    @Test
    fun dailyLimitAndPauseHoldMessagesBack() {
        val org = paired()
        Store.saveLimits(app, 0, 1, org)
        BridgeDb.dao(app).run { ensureCounter(org.id, Journal.day(), "sent"); incCounter(org.id, Journal.day(), "sent") }
        core.setDailyLimit(1)
        core.setInterval(0)
        core.queueSms(org.token, "+79001112233", "после лимита", -1)
        BridgeService.cycle(app, org)
        assertNull(sms.lastSentMultipartTextMessageParams)
        assertTrue(core.received("/poll").last().body().contains("\"wait\":true"))
        core.setDailyLimit(5)
        BridgeService.cycle(app, org)  // stores the new limit; the reply was asked with wait
        BridgeService.cycle(app, org)
        assertEquals("после лимита", sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
        core.setDailyLimit(150)
        core.setInterval(45)
        Store.putOstr(app, org, "paused_until", "2999-01-01T00:00:00")
        assertTrue(BridgeService.holding(app, org.copy()))
        Store.putOstr(app, org, "paused_until", "2000-01-01T00:00:00")
        Store.saveLimits(app, 0, 150, org)
        assertFalse(BridgeService.holding(app, org))
    }

    @Test
    fun aPausedOrFullSimIsPassedOver() {
        val org = paired()
        val sm = app.getSystemService(android.telephony.SubscriptionManager::class.java)
        fun sim(slot: Int) = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot).buildSubscriptionInfo()
        shadowOf(sm).setActiveSubscriptionInfoList(listOf(sim(0), sim(1)))
        Store.setSimSlot(app, 0)
        Store.putOstr(app, org, "sims_cfg", """[{"slot":0,"paused":true},{"slot":1,"limit":1}]""")
        assertEquals(1, BridgeService.pickSim(app, org, 0))
        BridgeDb.dao(app).run { ensureCounter(org.id, Journal.day(), "sim1"); incCounter(org.id, Journal.day(), "sim1") }
        assertNull(BridgeService.pickSim(app, org, 0))
        Store.putOstr(app, org, "sims_cfg", """[{"slot":0,"limit":0}]""")
        assertEquals(0, BridgeService.pickSim(app, org, 0))
        assertEquals(-1, BridgeService.pickSim(app, org.copy(id = "none"), -1))
    }

    @Test
    fun aRevokedDeviceMarksItsOrgAndAlerts() {
        val org = paired()
        core.revoke(org.token)
        BridgeService.cycle(app, org)
        val now = Store.org(app, org.id)!!
        assertFalse(now.active)
        assertEquals("Устройство отключено", now.revoked)
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun watchdogRestartsASilentLoopOnly() {
        paired()
        Store.putLong(app, "last_loop_at", System.currentTimeMillis())
        WatchdogReceiver().onReceive(app, Intent())
        assertNull(shadowOf(app).nextStartedService)
        Store.putLong(app, "last_loop_at", System.currentTimeMillis() - 181_000)
        WatchdogReceiver().onReceive(app, Intent())
        assertEquals("watchdog", shadowOf(app).nextStartedService.getStringExtra("reason"))
        assertTrue(Store.flag(app, "was_restarted"))
    }

    @Test
    fun startAfterBootAndStopBySystemAreCounted() {
        paired()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val start = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(BridgeService::class.java, start).create().startCommand(0, 1)
        // The system's stop after the daily allowance of a dataSync service.
        service.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertEquals(1L, Store.long(app, "started_after_boot"))
        assertEquals(1L, Store.long(app, "stopped_by_system_n"))
    }

    @Test
    fun widgetShowsStatusAndTodaysCounts() {
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        val id = awm.createWidget(Widget::class.java, R.layout.widget_bridge)
        val org = paired()
        BridgeDb.dao(app).run { ensureCounter(org.id, Journal.day(), "inbound"); incCounter(org.id, Journal.day(), "inbound") }
        Widget.update(app)
        val v = awm.getViewFor(id)
        assertEquals(app.getString(R.string.widget_status, app.getString(R.string.st_noperm)), v.findViewById<TextView>(R.id.w_status).text)
        assertEquals(app.getString(R.string.widget_counts, 0, 0, 1), v.findViewById<TextView>(R.id.w_counts).text)
    }

    @Test
    fun crashCaptureIsInstalledAtProcessStart() {
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("token abcdefabcdefabcdefabcdefabcdefabcdef"))
        val report = Crash.pending(app).single().readText()
        assertTrue(report.contains("<секрет>") && !report.contains("abcdefabcdef"))
    }
}
