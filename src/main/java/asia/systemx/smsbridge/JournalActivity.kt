/*
 * Shows up to 300 recent journal rows of the current org, rebuilt on every resume so new rows
 * appear when the user returns.
 */
package asia.systemx.smsbridge

import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Recent journal rows of the current org. */
class JournalActivity : AppCompatActivity() {
    override fun onResume() {
        super.onResume()
        val org = Store.current(this)
        val fmt = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
        // No current org gives an empty list.
        val items = org?.let { BridgeDb.dao(this).recent(it.id, 300) }.orEmpty()
            .map { JItem(it.kind, it.phone, fmt.format(Date(it.at)), it.text) }
        setContentView(Screens.journal(Kit(this), items) { finish() })
    }
}
