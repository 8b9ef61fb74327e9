/*
 * Exercises MainActivity's dashboard for a paired phone. Each test changes Store, the database,
 * SIMs or the core, then reads the visible texts. dashboard() sets the onboarded flag first so the
 * activity shows itself instead of starting onboarding. tick() advances the main looper by five
 * seconds so the periodic render picks up changes made after launch. Work that needs the network
 * is awaited with until, while local changes need only a tick.
 */
package asia.systemx.smsbridge

import android.Manifest
import android.content.DialogInterface
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

class DashboardTest : AppTest() {
    private fun dashboard(): MainActivity {
        // Without this flag MainActivity starts OnboardingActivity, as PairingTest checks.
        Store.putFlag(app, "onboarded", true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    private fun shown(a: MainActivity) = texts(a.window.decorView)

    /** The 5-second tick renders the screen again. */
    private fun tick() = ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun heroFollowsPermissionPauseAndLink() {
        val org = paired()
        var a = dashboard()
        // SEND_SMS is not granted yet, so the hero reports the missing permission.
        assertTrue(a.getString(R.string.st_noperm) in shown(a))
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        tick()
        // With SMS granted but no link marked online, the hero reads offline.
        assertTrue(a.getString(R.string.st_offline) in shown(a))
        Store.setOnline(app, true, org)
        tick()
        assertTrue(a.getString(R.string.st_connected) in shown(a))
        // A far-future pause time makes the paused state win over connected, and the manual-pause
        // message appears.
        Store.putOstr(app, org, "paused_until", "2999-01-01T00:00:00")
        tick()
        assertTrue(a.getString(R.string.st_paused) in shown(a))
        assertTrue(shown(a).any { it.startsWith(a.getString(R.string.m_paused_manual)) })
    }

    @Test
    fun setupCardOpensPermissions() {
        paired()
        val a = dashboard()
        click(a, a.getString(R.string.m_setup_btn))
        assertTrue(PermissionsActivity::class.java.name in started(a))
    }

    @Test
    fun todayCountersPendingAndWeekChart() {
        val org = paired()
        val dao = BridgeDb.dao(app)
        // Two rounds of ensure and increment leave today's sent counter at 2, which is the "2"
        // asserted below.
        repeat(2) { dao.ensureCounter(org.id, Journal.day(), "sent"); dao.incCounter(org.id, Journal.day(), "sent") }
        // One queued event row gives the pending count of 1 shown on the dashboard.
        dao.addEvent(EventRow(0, org.id, "k1", "status", "{}", System.currentTimeMillis(), 0))
        Api.status(app, org, 1, "sent", 1)
        val a = dashboard()
        assertTrue(a.getString(R.string.m_pending, 1) in shown(a))
        assertTrue("2" in shown(a))
        // Waits until the weekly stats have been stored in stats7. A tick then renders the chart
        // with its legend instead of the empty-week text.
        until("stats") { Store.ostr(app, org, "stats7") != "" }
        tick()
        assertTrue(a.getString(R.string.m_legend) in shown(a))
        assertFalse(a.getString(R.string.m_week_empty) in shown(a))
    }

    @Test
    fun pauseForAnHourThenResume() {
        val org = paired()
        val a = dashboard()
        click(a, a.getString(R.string.m_pause))
        // Chooses the first item of the pause dialog's list.
        dialog().listView.performItemClick(null, 0, 0)
        until("paused") { a.getString(R.string.m_resume) in shown(a) }
        // m_paused_until formatted with an empty argument and trimmed gives its fixed prefix,
        // which matches any pause time.
        assertTrue(shown(a).any { it.startsWith(a.getString(R.string.m_paused_until, "").trim()) })
        click(a, a.getString(R.string.m_resume))
        until("resumed") { Store.pausedUntil(app, org).isEmpty() }
        // Resuming reaches the core's /pause endpoint with mode resume.
        assertEquals("resume", core.received("/pause").last().body().let { Regex("\"mode\":\"(\\w+)\"").find(it)!!.groupValues[1] })
    }

    @Test
    fun simChipsShowBadgesAndPickASlot() {
        val org = paired()
        val sm = app.getSystemService(SubscriptionManager::class.java)
        fun sim(slot: Int, name: String): SubscriptionInfo = SubscriptionInfoBuilder.newBuilder()
            .setId(slot + 1).setSimSlotIndex(slot).setDisplayName(name).buildSubscriptionInfo()
        // Two active SIMs in slots 0 and 1. Sims.list sorts by slot, and the chips label them SIM
        // 1 and SIM 2.
        shadowOf(sm).setActiveSubscriptionInfoList(listOf(sim(0, "Beeline"), sim(1, "MTS")))
        // The core's per-slot config gives a limit of 50 for slot 0 and marks slot 1 paused. The
        // cycle below fetches it for the chip badges.
        core.setSimsCfg("""[{"slot":0,"limit":50},{"slot":1,"paused":true}]""")
        BridgeService.cycle(app, org)
        val a = dashboard()
        val labels = shown(a)
        assertTrue("SIM 1 · Beeline · " + a.getString(R.string.m_sim_limit, 50) in labels)
        assertTrue("SIM 2 · MTS · " + a.getString(R.string.m_sim_paused) in labels)
        click(a, "SIM 2 · MTS · " + a.getString(R.string.m_sim_paused))
        // Tapping a chip stores its slot index. The auto chip below stores -1.
        assertEquals(1, Store.simSlot(app))
        click(a, a.getString(R.string.m_sim_auto))
        assertEquals(-1, Store.simSlot(app))
    }

    @Test
    fun testSmsGoesToTheCoreWhichRefusesAnEmptyNumber() {
        paired()
        val a = dashboard()
        click(a, a.getString(R.string.m_test))
        // The dialog's field is found through the dialog's own window, because it is not under the
        // activity's view tree.
        views(dialog().window!!.decorView).filterIsInstance<EditText>().first().setText("+79001234567")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("sent") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(a.getString(R.string.test_ok), ShadowToast.getTextOfLatestToast())
        click(a, a.getString(R.string.m_test))
        views(dialog().window!!.decorView).filterIsInstance<EditText>().first().setText("")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The first toast is still the latest, so the wait is for any other text.
        until("refused") { ShadowToast.getTextOfLatestToast() != a.getString(R.string.test_ok) }
        // The refusal text is the one the core returns for an empty number.
        assertEquals("Укажите номер", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun orgChipsSwitchAndARevokedOrgOffersRepairAndRemove() {
        val first = paired()
        val second = paired()
        // Revokes the later pairing with a reason that the revoked card must show.
        Store.markRevoked(app, second.id, "Отключено администратором")
        val a = dashboard()
        assertTrue(a.getString(R.string.revoked_t) in shown(a))
        assertTrue("Отключено администратором" in shown(a))
        click(a, a.getString(R.string.revoked_repair))
        assertTrue(PairActivity::class.java.name in started(a))
        val name = Store.org(app, first.id)!!.name
        // Org chips are labelled with the org name, and tapping one makes that org current.
        click(a, name)
        assertEquals(first.id, Store.current(app)!!.id)
        // After switching back, a tick re-renders the revoked card and its remove button.
        Store.setCurrent(app, second.id)
        tick()
        click(a, a.getString(R.string.revoked_remove))
        // Remove deletes only the revoked org and keeps the other pairing.
        assertEquals(listOf(first.id), Store.orgs(app).map { it.id })
    }

    @Test
    fun aMinimumVersionAboveThisOneBlocksTheDashboard() {
        paired()
        // A minimum version above the app's own replaces the dashboard with the update notice, so
        // controls such as pause are not shown.
        Store.putStr(app, "min_version", "1.7.0")
        val a = dashboard()
        assertTrue(a.getString(R.string.mu_t) in shown(a))
        assertFalse(a.getString(R.string.m_pause) in shown(a))
    }
}
