/*
 * Rebuilds the settings screen on every resume and after each action that changes stored state.
 * render gathers organization, update and limit values into SettingsState and pairs them with
 * SettingsActions callbacks that open screens, store a flag, confirm unpairing or check for
 * updates. The update check runs on a background thread and returns to the UI thread to record its
 * result and redraw.
 */
package asia.systemx.smsbridge

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {
  /**
   * Stays null until a check finishes; false when the check failed or reported a newer version.
   */
  private var upToDate: Boolean? = null

  override fun onResume() { super.onResume(); render() }

  private fun render() {
    val k = Kit(this)
    val current = Store.current(this)
    val org = current != null && current.active
    // A blank name falls back to a default label built from the id without its first character.
    val orgs = Store.orgs(this).map { it.name.ifBlank { getString(R.string.org_default, it.id.drop(1)) } }
    val state = SettingsState(
        org, Updater.installed(this), BuildConfig.INBOUND, Store.intervalS(this),
        Store.dailyLimit(this), upToDate, orgs, QuickReply.enabled(this)
      )
    val actions = SettingsActions(
        switchOrg = { startActivity(Intent(this, PairActivity::class.java)) },
        unpair = { AlertDialog.Builder(this).setMessage(R.string.s_unpair_q)
          .setPositiveButton(R.string.s_yes) { _, _ -> unpair(); render() }
          .setNegativeButton(R.string.s_no, null).show() },
        privacy = { startActivity(Intent(this, PrivacyActivity::class.java)) },
        permissions = { startActivity(Intent(this, PermissionsActivity::class.java)) },
        checkUpdate = {
          thread {
            val latest = try {
              val v = Api.version(this)
              // Only the release object is passed on, rewrapped under the same key.
              v.optJSONObject("release")?.let { rel -> Release.apply(this, JSONObject().put("release", rel)) }
              v.optString("latest")
            } catch (_: Throwable) { "" }
            if (latest.isNotEmpty()) Store.putStr(this, "latest_version", latest)
            runOnUiThread { upToDate = latest.isNotEmpty() && !Updater.newer(latest, Updater.installed(this)); render() }
          }
        },
        back = { finish() },
        assist = { startActivity(Intent(this, AssistActivity::class.java)) },
        quick = { on -> Store.putFlag(this, "quick_on", on) },
        diag = { startActivity(Intent(this, DiagActivity::class.java)) },
        link = { startActivity(Intent(this, LinkActivity::class.java)) }
      )
    setContentView(k.screen(getString(R.string.s_title), back = actions.back) { SettingsContent(k, state, actions).invoke(this) })
  }

  private fun unpair() {
    val org = Store.current(this) ?: return
    // The server call runs in the background and any failure is ignored, so local removal always
    // proceeds.
    if (org.active) thread { try { Api.unpair(this, org) } catch (_: Throwable) {} }
    Store.remove(this, org.id)
    // Restarts the bridge service if a pairing still remains after removal, otherwise stops it.
    if (Store.paired(this)) BridgeService.start(this) else BridgeService.stop(this)
  }
}
