package asia.systemx.smsbridge

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import javax.net.ssl.HttpsURLConnection
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import core.CoreStub
import keystore.AndroidKeyStoreStub

/** Base of the app's tests: device keystore stand-in, fresh prefs and database, the core stand-in trusted. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val core: CoreStub by lazy { CoreStub.start(0) }
    }

    @Before
    fun fresh() {
        AndroidKeyStoreStub.install()
        Store.useForTests(null)
        BridgeDb::class.java.getDeclaredField("db").apply { isAccessible = true }.set(null, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(core.trustingFactory())
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Every visible text under a view, in screen order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
