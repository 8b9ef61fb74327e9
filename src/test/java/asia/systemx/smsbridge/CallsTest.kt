/*
 * Drives the call features through broadcasts, polls and screens, then checks the notifications
 * posted and the bodies the core received. call sends a phone-state broadcast to CallReceiver and
 * keeps running the main looper until Store records that state, so each step is handled before the
 * next. Most tests pair first; the assistance test only changes local flags, permissions and
 * device traits.
 */
package asia.systemx.smsbridge

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Intent
import android.telephony.TelephonyManager
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CallsTest : AppTest() {
    private val phone = "+79004445566"
    /**
     * Looked up again on each use, so it always reads the app's current NotificationManager
     * shadow.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun call(state: String) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setClass(app, CallReceiver::class.java)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, phone))
        // Polls the looper until the receiver has stored the state, so assertions never run ahead
        // of its work.
        until(state) { Store.str(app, "call_state") == state }
    }

    @Test
    fun aRingingNumberTheCoreKnowsShowsItsCard() {
        paired()
        core.setCard(phone, """{"name":"Иван Петров","order":"№ 512"}""")
        call(TelephonyManager.EXTRA_STATE_RINGING)
        // Notification 7002 carries the caller card. The idle broadcast below removes it.
        val n = nm.getNotification(7002)
        assertEquals("Иван Петров", n.extras.getString("android.title"))
        assertEquals(app.getString(R.string.caller_order, "№ 512"), n.extras.getCharSequence("android.text").toString())
        call(TelephonyManager.EXTRA_STATE_IDLE)
        assertNull(nm.getNotification(7002))
    }

    @Test
    fun anEndedCallIsReportedAndOffersTheCoresActions() {
        paired()
        core.setAfterCall(phone, """[{"label":"Создать заказ","team":"https://team.example/new","cabinet":"https://cab.example/new"}]""")
        call(TelephonyManager.EXTRA_STATE_RINGING)
        // Ringing, then off-hook, then idle is the order that makes the reported event an answered
        // incoming call.
        call(TelephonyManager.EXTRA_STATE_OFFHOOK)
        call(TelephonyManager.EXTRA_STATE_IDLE)
        val ev = core.received("/call").last().body()
        assertTrue(ev, ev.contains("\"direction\":\"in\"") && ev.contains("\"answered\":true") && ev.contains("79004445566"))
        // The after-call notification 7001 offers one action for the single entry the core
        // returned.
        assertEquals("Создать заказ", nm.getNotification(7001).actions.single().title)
    }

    @Test
    fun aCallTheCoreAsksForEndsInASavedResult() {
        val org = paired()
        // Turns assistance on before the poll delivers the core's call request.
        Store.putFlag(app, "dial_on", true)
        core.askInPoll("call", """{"id":9,"phone":"$phone","name":"Анна"}""")
        // Runs one poll cycle directly. The offer it posts as notification 7004 carries the intent
        // that opens CallResultActivity.
        BridgeService.cycle(app, org)
        val offer = shadowOf(nm.getNotification(7004).contentIntent).savedIntent
        val a = Robolectric.buildActivity(CallResultActivity::class.java, offer).setup().get()
        // Opening the result screen first starts a dial intent for the requested number.
        assertEquals("tel:$phone", shadowOf(a).nextStartedActivity.dataString)
        views(a.window.decorView).filterIsInstance<EditText>().single().setText("перезвонить в пятницу")
        click(a, a.getString(R.string.call_log_save))
        // Saving sends the note to the core and finishes the activity, so the wait covers that
        // round trip.
        until("saved") { a.isFinishing }
        assertEquals(a.getString(R.string.call_saved), ShadowToast.getTextOfLatestToast())
        val ev = core.received("/call-result").last().body()
        assertTrue(ev, ev.contains("\"id\":9") && ev.contains("перезвонить в пятницу"))
    }

    @Test
    fun assistanceSwitchesAndTheCapsThePollReports() {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setVoiceCapable(true)
        val a = Robolectric.buildActivity(AssistActivity::class.java).setup().get()
        click(a, a.getString(R.string.as_on))
        assertTrue(Store.flag(app, "dial_on"))
        click(a, a.getString(R.string.as_allow))
        assertTrue(Manifest.permission.READ_CALL_LOG in shadowOf(a).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        // Once READ_CALL_LOG is granted, pollInfo reports the call-log capability.
        assertTrue(BridgeService.pollInfo(app, false).callLog)
        // A low-RAM phone can't draw over other apps.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setIsLowRamDevice(true)
        // A new screen is built after the low-RAM flag changes, so it is set up with that flag in
        // place.
        val low = Robolectric.buildActivity(AssistActivity::class.java).setup().get()
        assertTrue(low.getString(R.string.as_overlay_none) in texts(low.window.decorView))
    }
}
