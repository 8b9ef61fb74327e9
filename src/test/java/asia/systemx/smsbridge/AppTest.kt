package asia.systemx.smsbridge

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import core.CoreStub
import keystore.AndroidKeyStoreStub

/** Base of the app's tests: device keystore stand-in, fresh prefs and database, the core stand-in trusted. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        // Port 443: a typed code goes to the app's default core address, which test/resources/hosts maps here.
        val core: CoreStub by lazy { CoreStub.start(443) }
    }

    private var before = emptySet<Thread>()

    /** The app's own threads end before the next test's phone exists (Store keeps the first context it sees). */
    @After
    fun settle() = Thread.getAllStackTraces().keys
        .filter { it !in before && (it.name.startsWith("Thread-") || it.name == "bridge") }.forEach { it.join(10_000) }

    @Before
    fun fresh() {
        AndroidKeyStoreStub.install()
        Store.useForTests(null)
        BridgeDb::class.java.getDeclaredField("db").apply { isAccessible = true }.run { (get(null) as BridgeDb?)?.close(); set(null, null) }
        HttpsURLConnection.setDefaultSSLSocketFactory(core.trustingFactory())
        before = Thread.getAllStackTraces().keys
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [ok] holds (work on other threads posts back to it). */
    fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            idle()
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(20)
        }
    }

    /** A phone paired with the core stand-in, through Api.pair as PairActivity does it. */
    fun paired(): Org {
        val j = Api.pair(app, core.base(), core.issueCode(), emptyList())
        return Store.savePairing(app, core.base(), j.getString("token"), j.getLong("device_id"), j.optString("org_name"))
    }

    fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Class names of the activities [a] started, oldest first. */
    fun started(a: Activity): List<String> =
        generateSequence { shadowOf(a).nextStartedActivity }.mapNotNull { it.component?.className }.toList().reversed()

    fun click(a: Activity, text: String) {
        views(a.window.decorView).first { it is TextView && it.text.toString() == text }.performClick()
        idle()
    }

    /** Every visible text under a view, in screen order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
