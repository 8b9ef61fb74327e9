package asia.systemx.smsbridge

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlin.concurrent.thread
import org.json.JSONObject

/** Pairs this phone with a core: a scanned QR (address + code) or a code typed for the current address. */
class PairActivity : AppCompatActivity() {

    private val scanner = registerForActivityResult(ScanContract()) { r -> r.contents?.let { qr(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val k = Kit(this)
        setContentView(k.screen(getString(R.string.pair_title), back = { finish() }) {
            PairScreenContent(k, { scan() }) { pair(Store.api(this@PairActivity), it) }.invoke(this)
        })
    }

    private fun scan() = scanner.launch(ScanOptions().setPrompt(getString(R.string.pair_hint)).setBeepEnabled(false))

    /** A pairing QR is JSON {"t":"smsbridge-pair","api":…,"code":…}. */
    fun qr(text: String) {
        val o = runCatching { JSONObject(text) }.getOrNull() ?: return toast(getString(R.string.pair_bad_qr))
        if (o.optString("t") != "smsbridge-pair" || !o.optString("api").startsWith("https://"))
            return toast(getString(R.string.pair_foreign))
        pair(o.getString("api"), o.optString("code"))
    }

    fun pair(api: String, typed: String) {
        val code = typed.trim()
        if (code.length < 6) return toast(getString(R.string.pair_short))
        thread {
            val r = runCatching {
                val j = Api.pair(this, api, code, Sims.list(this))
                val name = j.optJSONObject("org")?.optString("name") ?: j.optString("org_name")
                Store.savePairing(this, api, j.getString("token"), j.optLong("device_id"), name)
            }
            runOnUiThread {
                r.onSuccess {
                    BridgeService.start(this)
                    toast(getString(R.string.pair_ok))
                    finish()
                }.onFailure { toast(getString(R.string.pair_fail, it.message ?: "")) }
            }
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
}
