/*
 * Shows the diagnostics screen and sends a crash report on request. onResume collects exit records
 * through Crash, then rebuilds the whole view from Store and Crash. report sets the sending flag
 * and redraws. It then saves and sends a manual report on a background thread, and redraws again
 * with the result.
 */
package asia.systemx.smsbridge

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

/** Diagnostics: this week's system stops and a report sent on demand. */
class DiagActivity : AppCompatActivity() {
    /**
     * True while a report is in flight; DiagContent then relabels the button and ignores its taps.
     */
    private var sending = false

    override fun onResume() {
        super.onResume()
        Crash.collectExits(this)
        render()
    }

    private fun render() {
        val k = Kit(this)
        val facts = mapOf(
            "boot" to Store.long(this, "started_after_boot"),
            "update" to Store.long(this, "started_after_update"),
            "reports" to Crash.pending(this).size.toLong(),
            "sent_at" to Store.long(this, "report_sent_at"),
        )
        setContentView(k.screen(getString(R.string.d_title), back = { finish() }) {
            DiagContent(k, Crash.week(this@DiagActivity), facts, sending) { report() }.invoke(this)
        })
    }

    /** Crash.manual → save → send; the report waits in the queue when sending fails. */
    private fun report() {
        sending = true
        render()
        thread {
            // Any exception from save or send counts as a failure.
            val ok = runCatching {
                Crash.save(this, Crash.manual(this))
                Crash.send(this, Store.current(this)?.takeIf { it.active })
            }.isSuccess
            // Stamped only on success; the screen shows this stamp as the last send time.
            if (ok) Store.putLong(this, "report_sent_at", System.currentTimeMillis())
            runOnUiThread {
                sending = false
                Toast.makeText(this, getString(if (ok) R.string.d_sent else R.string.d_send_fail), Toast.LENGTH_LONG).show()
                render()
            }
        }
    }
}
