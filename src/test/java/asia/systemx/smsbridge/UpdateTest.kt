package asia.systemx.smsbridge

import android.app.DownloadManager
import android.content.Intent
import android.provider.Settings
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class UpdateTest : AppTest() {
    private val apk = "not really an apk, 1.7.0".toByteArray()

    /** The core announces 1.7.0 with its file, hash and floor; a poll hands that on. */
    private fun announce(sha: String, min: String = ""): MainActivity {
        val org = paired()
        val url = core.putFile("bridge.apk", apk)
        val sums = Release.sha256(File(app.filesDir, "a").apply { writeBytes(apk) })
        core.setLatest("1.7.0")
        core.setRelease("""{"version":"1.7.0","min_version":"$min","url":{"full":"$url","send":"$url"},"sha256":{"full":"${sha.ifEmpty { sums }}","send":"$sha"}}""")
        BridgeService.cycle(app, org)
        ShadowDownloadManager.reset()
        Store.putFlag(app, "onboarded", true)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    @After
    fun quiet() { core.setRelease(null); core.setLatest("1.6.0") }

    /** The device's part: DownloadManager fetches the file, then says it is complete. */
    private fun download(): File {
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        val req = shadowOf(dm.getRequest(0))
        val file = File(req.destination.path!!)
        file.writeBytes(URL(req.uri.toString()).readBytes())
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        idle()
        return file
    }

    @Test
    fun bannerThenVerifiedDownloadOpensTheInstaller() {
        val a = announce("")
        until("banner") { ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS); a.getString(R.string.update_t, "1.7.0") in texts(a.window.decorView) }
        if (!BuildConfig.INBOUND) {
            click(a, a.getString(R.string.update_link))
            assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
            return
        }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        click(a, a.getString(R.string.update_btn))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        // The label already reads "downloading"; a tap starts it again once installs are allowed.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click(a, a.getString(R.string.update_downloading))
        download()
        val install = shadowOf(a).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("asia.systemx.smsbridge.files", install.data!!.authority)
    }

    @Test
    fun aHashMismatchIsRefusedAndTheFileDeleted() {
        if (!BuildConfig.INBOUND) return
        val a = announce("0".repeat(64), min = "1.7.0")
        click(a, a.getString(R.string.update_btn))
        assertFalse(download().exists())
        assertEquals(a.getString(R.string.update_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mustUpdateBlocksAndStartsTheDownloadOrOpensTheLink() {
        val a = announce("", min = "1.7.0")
        assertTrue(a.getString(R.string.mu_t) in texts(a.window.decorView))
        a.window.decorView.findViewWithTag<android.view.View>("must_update").performClick()
        idle()
        if (BuildConfig.INBOUND) assertEquals(1, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
        else assertEquals(Store.str(app, "latest_url"), shadowOf(a).nextStartedActivity.dataString)
        // Once 1.7.0 is installed, neither the floor nor the offer holds.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.7.0"
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(a.getString(R.string.mu_t) in texts(b.window.decorView) || Updater.available(app))
    }
}
