/*
 * Opens the secondary screens and checks each against stored state. It covers journal filtering,
 * settings navigation and unpairing, setup progress, the privacy filter, diagnostics of recent
 * stops, and the link console fed by the core. open builds an activity through its whole setup and
 * idles the main looper, so the texts read afterwards come from the first render. Controls that
 * only the full flavour has are found by tag and may be absent when BuildConfig.INBOUND is false.
 */
package asia.systemx.smsbridge

import android.Manifest
import android.content.DialogInterface
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ScreensTest : AppTest() {
    private inline fun <reified T : android.app.Activity> open(): T = Robolectric.buildActivity(T::class.java).setup().get().also { idle() }

    private fun shown(a: android.app.Activity) = texts(a.window.decorView)

    @Test
    fun journalShowsTheCurrentOrgsRowsWithKindChipsAndDigitSearch() {
        // Before pairing, the journal shows its empty state.
        var a = open<JournalActivity>()
        assertTrue(a.getString(R.string.j_empty_t) in shown(a))
        val org = paired()
        val dao = BridgeDb.dao(app)
        dao.addJournal(JournalRow(0, org.id, Journal.day(), 1000, "delivered", "+79001112233", "код", 1))
        dao.addJournal(JournalRow(0, org.id, Journal.day(), 2000, "failed", "79005556677", "счёт", 2))
        // This row belongs to another org id, so the current org's list must leave it out.
        dao.addJournal(JournalRow(0, "other", Journal.day(), 3000, "sent", "79009990000", "чужое", 3))
        // Reopened so the rows added above are read.
        a = open()
        val list = views(a.window.decorView).filterIsInstance<ListView>().single()
        assertEquals(2, list.adapter.count)
        // Rows come newest first (time 2000 before 1000), and the phone number is each row's first
        // text.
        assertEquals(listOf("+79005556677", "+79001112233"), (0..1).map { texts(list.adapter.getView(it, null, list)).first() })
        click(a, a.getString(R.string.j_failed))
        // The failed chip narrows the list to rows of that kind.
        assertEquals(listOf("79005556677"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as JItem).phone })
        click(a, a.getString(R.string.j_all))
        // Search uses only the digits: +7 (900) 111 becomes 7900111, which only +79001112233
        // contains.
        views(a.window.decorView).filterIsInstance<EditText>().single().setText("+7 (900) 111")
        assertEquals(1, list.adapter.count)
        // No number contains these digits, so the nothing-found text appears once the looper runs.
        views(a.window.decorView).filterIsInstance<EditText>().single().setText("123456")
        idle()
        assertTrue(a.getString(R.string.j_nothing) in shown(a))
    }

    @Test
    fun settingsReachesEveryScreenAndUnpairsAfterConfirm() {
        val org = paired()
        val a = open<SettingsActivity>()
        // Before any cycle, the connection line reads off.
        assertTrue(a.getString(R.string.s_conn, a.getString(R.string.s_conn_off)) in shown(a))
        val targets = mapOf(
            "switch" to PairActivity::class, "permissions" to PermissionsActivity::class, "assist" to AssistActivity::class,
            "privacy" to PrivacyActivity::class, "diag" to DiagActivity::class, "link" to LinkActivity::class,
        )
        // Each tagged row opens exactly one activity. started() drains the queue, so each check
        // sees only its own launch.
        targets.forEach { (tag, cls) ->
            a.window.decorView.findViewWithTag<android.view.View>(tag).performClick()
            assertEquals(tag, listOf(cls.java.name), started(a))
        }
        // Quick replies answer forwarded SMS: the full flavour only.
        a.window.decorView.findViewWithTag<Switch>("quick")?.performClick()
        assertEquals(!BuildConfig.INBOUND, QuickReply.enabled(app))
        a.window.decorView.findViewWithTag<android.view.View>("check_update").performClick()
        // The update check finishes later, so the test waits for the up-to-date text.
        until("checked") { a.getString(R.string.s_up_to_date) in shown(a) }
        a.window.decorView.findViewWithTag<android.view.View>("unpair").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(Store.orgs(app).isEmpty())
        until("unpaired at the core") { core.received("/unpair").any { it.auth() == "Bearer ${org.token}" } }
    }

    @Test
    fun permissionsCountTheStepsAndFixThem() {
        val a = open<PermissionsActivity>()
        // Nothing is granted yet: 0 of 4 steps.
        assertTrue(a.getString(R.string.p_progress, 0, 4) in shown(a))
        click(a, a.getString(R.string.p_sms_btn))
        assertTrue(Manifest.permission.SEND_SMS in shadowOf(a).lastRequestedPermission.requestedPermissions)
        // Permissions are granted through the shadow, since no system dialog answers in tests.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS)
        click(a, a.getString(R.string.p_autostart_done))
        // SMS, notifications and the confirmed autostart make 3, while the battery step stays
        // open.
        assertTrue(a.getString(R.string.p_progress, 3, 4) in shown(a))
        assertEquals(3, Setup.state(app).done)
    }

    @Test
    fun privacyStoresTheFilterSwitch() {
        val a = open<PrivacyActivity>()
        // The filter starts on.
        assertTrue(Store.filterOn(app))
        click(a, a.getString(R.string.pr_filter_off))
        assertFalse(Store.filterOn(app))
        click(a, a.getString(R.string.pr_filter_on))
        assertTrue(Store.filterOn(app))
    }

    @Test
    fun diagnosticsShowsThisWeeksStopsAndSendsAReport() {
        paired()
        Crash.logExit(app, System.currentTimeMillis(), "battery")
        Crash.logExit(app, System.currentTimeMillis(), "battery")
        // This stop is more than a week old, so it is not listed. The two battery stops share one
        // line with a count.
        Crash.logExit(app, System.currentTimeMillis() - 8 * 86_400_000L, "crash")
        val a = open<DiagActivity>()
        // The plural form for 2 fills the battery reason line.
        val times = a.resources.getQuantityString(R.plurals.d_times, 2, 2)
        assertTrue(a.getString(R.string.d_reason_n, a.getString(R.string.d_r_battery), times) in shown(a))
        assertFalse(shown(a).any { it.startsWith(a.getString(R.string.d_r_crash) + ":") })
        click(a, a.getString(R.string.d_send))
        until("sent") { ShadowToast.getTextOfLatestToast() == a.getString(R.string.d_sent) }
        // The report sent from this screen reaches /crash marked user_report.
        assertTrue(core.received("/crash").last().body().contains("user_report"))
    }

    @Test
    fun linkConsoleShowsWhatTheCoreReportedAndSwitchesTheGateway() {
        val org = paired()
        // A link report with role, health, gateway state and a low-balance alarm for slot 0. The
        // cycle stores it for the console.
        core.setLink("""{"role":"backup","health":40,"gateway":false,"sims":[{"slot":0,"label":"MTS","balance":"12.50","alarm":"low"}]}""")
        BridgeService.cycle(app, org)
        val a = open<LinkActivity>()
        assertTrue(a.getString(R.string.l_backup) in shown(a))
        assertTrue(a.getString(R.string.l_low) in shown(a))
        assertTrue(a.getString(R.string.l_money, "12.50") in shown(a))
        // Only the full flavour can be the phone's SMS app, so only it has the gateway switch.
        val gateway = a.window.decorView.findViewWithTag<Switch>("gateway")
        // The send flavour has no gateway switch.
        if (!BuildConfig.INBOUND) return assertEquals(null, gateway)
        // Checking the switch sends on:true to the core's /gateway endpoint.
        gateway.isChecked = true
        until("gateway on") { core.received("/gateway").isNotEmpty() }
        assertTrue(core.received("/gateway").last().body().contains("\"on\":true"))
        // The core's answer updates the stored link, and the later cycle keeps gateway true.
        until("answered") { Store.ostr(app, org, "link", "").contains("\"gateway\":true") }
        BridgeService.cycle(app, org)
        assertTrue(Store.ostr(app, org, "link", "").contains("\"gateway\":true"))
    }
}
