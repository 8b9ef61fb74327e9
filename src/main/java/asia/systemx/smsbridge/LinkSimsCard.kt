/*
 * Fills the SIM card with one list row per entry in state.sims, with dividers between rows, or
 * with a single placeholder row when the list is empty. Each row gets a subtitle built from
 * balance, sms and checkedAt, plus a pill for the "zero" and "low" alarm values.
 */
package asia.systemx.smsbridge

import android.widget.LinearLayout

class LinkSimsCard(private val state: LinkState, private val k: Kit) :
    (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
            // When the list is empty, only the placeholder is added, because the loop below then
            // runs zero times.
            if (state.sims.isEmpty()) card.addView(
                k.listRow(
                    k.s(R.string.l_no_sims),
                    k.s(R.string.l_no_sims_b),
                    iconRes = R.drawable.ic_sim,
                )
            )
            for ((i, s) in state.sims.withIndex()) {
                // A divider goes before every row except the first.
                if (i > 0) card.addView(k.divider())
                // Empty parts are dropped before joining. For example, balance "5" and checkedAt
                // "10:00" with an empty sms give "5 · 10:00". If all three are empty, the
                // not-checked text is shown instead.
                val note = listOf(s.balance, s.sms, s.checkedAt)
                    .filter { it.isNotEmpty() }.joinToString(" · ")
                // Slots are zero-based, so slot 0 is shown as SIM 1. Any alarm other than "zero"
                // or "low" gets no pill.
                card.addView(
                    k.listRow(
                        "SIM ${s.slot + 1} · ${s.label}",
                        note.ifEmpty { k.s(R.string.l_not_checked) },
                        when (s.alarm) {
                            "zero" -> k.pill(k.s(R.string.l_zero), R.color.sx_err, R.color.sx_err_soft)
                            "low" -> k.pill(k.s(R.string.l_low), R.color.sx_warn, R.color.sx_warn_soft)
                            else -> null
                        },
                        iconRes = R.drawable.ic_sim,
                    )
                )
            }
    }
}
