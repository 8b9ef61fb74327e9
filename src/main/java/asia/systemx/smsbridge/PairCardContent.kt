/*
 * Fills the pairing card with a link icon, a hint text and a primary button that runs the caller's
 * scan callback.
 */
package asia.systemx.smsbridge

import android.widget.LinearLayout

internal class PairCardContent(
    private val kit: Kit,
    private val scan: () -> Unit,
) : (LinearLayout) -> Unit {

    override fun invoke(card: LinearLayout) {
        card.addView(kit.icon(R.drawable.ic_link, kit.c(R.color.sx_accent), 32))
        card.addView(kit.body(kit.s(R.string.pair_hint), false, Type.BODY_L, 12))
        card.addView(kit.primary(kit.s(R.string.pair_scan), 16, scan))
    }
}
