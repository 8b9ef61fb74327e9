/*
 * Renders one page of the three-step first-launch flow: the page index picks the icon and texts
 * for the card, then a step counter, a Next or Pair button and a centred skip link.
 */
package asia.systemx.smsbridge

import android.view.View
import android.widget.LinearLayout

/** Compact first-launch flow, shown once before pairing. */
internal class OnboardingScreenContent(
    private val page: Int,
    private val inbound: Boolean,
    private val kit: Kit,
    private val next: () -> Unit,
    private val pair: () -> Unit,
    private val skip: () -> Unit,
) : (LinearLayout) -> Unit {

    override fun invoke(screen: LinearLayout) {
        // Pages 0 and 1 are explicit; any other value shows the third page's content.
        val (icon, titleRes, bodyRes) = when (page) {
            0 -> Triple(R.drawable.ic_send, R.string.ob1_t, R.string.ob1_b)
            1 -> Triple(R.drawable.ic_shield, R.string.ob2_t,
                if (inbound) R.string.ob2_b_full else R.string.ob2_b_send)
            else -> Triple(R.drawable.ic_link, R.string.ob3_t, R.string.ob3_b)
        }
        screen.addView(kit.card(24) {
            OnboardingCardContent(kit, icon, titleRes, bodyRes).invoke(this)
        })
        // The counter is one-based, so page 0 reads as step 1.
        screen.addView(kit.body(kit.s(R.string.ob_step, page + 1), pb = 16).apply {
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        })
        // Pages below 2 advance with Next; page 2 and above offer Pair instead.
        if (page < 2) screen.addView(kit.primary(kit.s(R.string.ob_next), 16, next))
        else screen.addView(kit.primary(kit.s(R.string.ob_pair), 16, pair))
        screen.addView(kit.link(kit.s(R.string.ob_skip), 8, skip).apply {
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        })
    }
}
