/*
 * Checks that MainActivity with no pairing renders the unpaired hero, its explanatory text and the
 * pair button. If the first check fails, it prints every visible text.
 */
package asia.systemx.smsbridge

import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {
    @Test
    fun unpairedDashboardShowsHeroAndPairButton() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val shown = texts(a.window.decorView)
        assertTrue(shown.toString(), a.getString(R.string.st_unpaired) in shown)
        assertTrue(a.getString(R.string.m_unpaired_b) in shown)
        assertTrue(a.getString(R.string.m_pair_btn) in shown)
    }
}
