/*
 * Covers onboarding and pairing. It tests the onboarded flag that stops MainActivity from
 * launching onboarding, typed and scanned codes paired with the core, re-pairing a revoked org,
 * and the toast for each kind of bad input. Tests read the latest toast and the activities or
 * services an activity started. They wait with until wherever pairing needs a reply from the core.
 */
package asia.systemx.smsbridge

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PairingTest : AppTest() {
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun onboardingPagesThenPairSetsTheFlagOnce() {
        // A fresh install has no onboarded flag, so MainActivity starts onboarding.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(OnboardingActivity::class.java.name in started(main))
        val a = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // Two taps on next pass the pages and reach the pair button.
        click(a, a.getString(R.string.ob_next))
        click(a, a.getString(R.string.ob_next))
        click(a, a.getString(R.string.ob_pair))
        assertEquals(listOf(PairActivity::class.java.name), started(a))
        assertTrue(a.isFinishing && Store.flag(app, "onboarded"))
        // With the flag now set, a new MainActivity no longer starts onboarding.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(OnboardingActivity::class.java.name in started(again))
    }

    @Test
    fun skipSetsTheFlag() {
        val a = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        click(a, a.getString(R.string.ob_skip))
        assertTrue(a.isFinishing && Store.flag(app, "onboarded"))
    }

    @Test
    fun typedCodePairsWithTheDefaultCoreAndStartsTheService() {
        val a = Robolectric.buildActivity(PairActivity::class.java).setup().get()
        // The spaces around the code still pair, so they are trimmed before use.
        views(a.window.decorView).filterIsInstance<EditText>().first().setText(" " + core.issueCode() + " ")
        click(a, a.getString(R.string.pair_send))
        until("paired") { a.isFinishing }
        assertEquals(a.getString(R.string.pair_ok), toast())
        val org = Store.current(app)!!
        assertTrue(org.active)
        // A typed code carries no address, so the org gets the app's default core address.
        assertEquals("https://app.relay-service.example/api", org.api)
        assertEquals("Тестовая организация", org.name)
        // A successful pairing also starts BridgeService.
        assertEquals(BridgeService::class.java.name, shadowOf(a).nextStartedService.component?.className)
    }

    @Test
    fun scannedQrPairsAndASecondPairingAddsASecondOrg() {
        paired()
        val a = Robolectric.buildActivity(PairActivity::class.java).setup().get()
        click(a, a.getString(R.string.pair_scan))
        val scan = shadowOf(a).nextStartedActivityForResult
        // The scanner's result comes back as SCAN_RESULT, holding the core's QR payload.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", core.qrPayload(core.issueCode())))
        until("paired") { a.isFinishing }
        assertEquals(2, Store.orgs(app).size)
        // The org from the newest pairing becomes current.
        assertEquals(core.base(), Store.current(app)!!.api)
    }

    @Test
    fun rePairingARevokedOrgReadoptsIt() {
        val old = paired()
        Store.markRevoked(app, old.id, "Отключено")
        val again = paired()
        // Re-pairing reuses the revoked org's id and reactivates it instead of adding a second
        // org.
        assertEquals(old.id, again.id)
        assertEquals(listOf(true), Store.orgs(app).map { it.active })
    }

    @Test
    fun badInputGivesItsError() {
        val a = Robolectric.buildActivity(PairActivity::class.java).setup().get()
        // A short code, an unparsable QR and a QR of another type each show their own toast at
        // once, without waiting.
        a.pair(core.base(), "12ab")
        assertEquals(a.getString(R.string.pair_short), toast())
        a.qr("not a qr of ours")
        assertEquals(a.getString(R.string.pair_bad_qr), toast())
        a.qr("""{"t":"wifi","api":"https://x"}""")
        assertEquals(a.getString(R.string.pair_foreign), toast())
        // A well-formed code that the core rejects shows the core's message inside pair_fail. The
        // wait is for that reply.
        a.pair(core.base(), "ZZZZZZZZ")
        until("refused") { toast() != a.getString(R.string.pair_foreign) }
        assertEquals(a.getString(R.string.pair_fail, "Код не найден или уже использован"), toast())
        // None of the failed attempts leaves a pairing behind.
        assertFalse(Store.paired(app))
    }
}
