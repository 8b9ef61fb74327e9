/*
 * Fills a card with a single fixed row holding the reserve title, body and shield icon; no state
 * is read.
 */
package asia.systemx.smsbridge

import android.widget.LinearLayout

class LinkReserveCard(private val k: Kit) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
            card.addView(
                k.listRow(
                    k.s(R.string.l_reserve_t),
                    k.s(R.string.l_reserve_b),
                    iconRes = R.drawable.ic_shield,
                )
            )
    }
}
