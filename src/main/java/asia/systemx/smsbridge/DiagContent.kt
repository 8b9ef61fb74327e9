/*
 * Fills a screen column with the diagnostics body, acting as the function DiagActivity invokes on
 * the content column. The stops card lists the week's reasons by count, each with a hint. The
 * service card shows the boot, update and pending-report numbers from facts. The send button and
 * the last send time follow.
 */
package asia.systemx.smsbridge

import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Diagnostics body: system stops this week by reason, service facts, and the report button. */
internal class DiagContent(
    private val kit: Kit,
    private val week: Map<String, Int>,
    private val facts: Map<String, Long>,
    private val sending: Boolean,
    private val send: () -> Unit,
) : (LinearLayout) -> Unit {

    override fun invoke(screen: LinearLayout) {
        screen.addView(kit.body(kit.s(R.string.d_lead)))
        screen.addView(kit.section(kit.s(R.string.d_stops)))
        screen.addView(kit.card {
            if (week.isEmpty()) addView(kit.body(kit.s(R.string.d_no_stops)))
            // Most frequent reason first; a divider goes between entries, not before the first.
            week.entries.sortedByDescending { it.value }.forEachIndexed { i, (reason, n) ->
                if (i > 0) addView(kit.divider())
                // n is both the quantity that picks the plural form and the number put into it.
                val times = kit.ctx.resources.getQuantityString(R.plurals.d_times, n, n)
                addView(kit.body(kit.s(R.string.d_reason_n, Screens.reasonLabel(kit, reason), times), bold = true, top = 8))
                addView(kit.body(kit.s(hint(reason)), size = Type.BODY_S))
            }
        })
        screen.addView(kit.body(kit.s(R.string.d_why), size = Type.BODY_S, top = 8))

        screen.addView(kit.section(kit.s(R.string.d_service)))
        screen.addView(kit.card {
            addView(kit.listRow(kit.s(R.string.d_fgs), kit.s(R.string.d_fgs_b)))
            // A boot time of 0, or a missing one, shows the none text instead.
            addView(kit.listRow(kit.s(R.string.d_boot), facts["boot"]?.takeIf { it > 0 }
                ?.let { kit.s(R.string.d_boot_at, it) } ?: kit.s(R.string.d_boot_none)))
            // A missing update count shows as 0.
            addView(kit.listRow(kit.s(R.string.d_auto), kit.s(R.string.d_update_at, facts["update"] ?: 0L)))
            addView(kit.listRow(kit.s(R.string.d_crashes), kit.s(R.string.d_row_b, facts["reports"] ?: 0L)))
        })

        screen.addView(kit.body(kit.s(R.string.d_note), size = Type.BODY_S, top = 12))
        // While sending, taps do nothing. The tag lets the button be found by "d_send".
        screen.addView(kit.primary(kit.s(if (sending) R.string.d_sending else R.string.d_send), 8) { if (!sending) send() }
            .apply { tag = "d_send" })
        // Shown only when a send time above 0 exists, formatted as day.month and time in the
        // device locale.
        facts["sent_at"]?.takeIf { it > 0 }?.let {
            screen.addView(kit.body(kit.s(R.string.d_sent_at,
                SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date(it))), size = Type.BODY_S, top = 8))
        }
    }

    /**
     * Maps a stop reason to its hint. Crash and anr share one, and any other reason gets the
     * generic hint.
     */
    private fun hint(reason: String) = when (reason) {
        "battery" -> R.string.d_hint_battery
        "crash", "anr" -> R.string.d_hint_crash
        "low_memory" -> R.string.d_hint_memory
        else -> R.string.d_hint_other
    }
}
