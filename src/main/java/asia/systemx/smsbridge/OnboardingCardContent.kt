/*
 * Fills an onboarding card with an accent icon, a large title and a large body, each taken from
 * resource ids supplied by the caller.
 */
package asia.systemx.smsbridge

import android.widget.LinearLayout

internal class OnboardingCardContent(
    private val kit: Kit,
    private val icon: Int,
    private val titleRes: Int,
    private val bodyRes: Int,
) : (LinearLayout) -> Unit {

    override fun invoke(card: LinearLayout) {
        card.addView(kit.icon(icon, kit.c(R.color.sx_accent), 32))
        card.addView(kit.title(kit.s(titleRes), Type.TITLE_L, 16))
        card.addView(kit.body(kit.s(bodyRes), false, Type.BODY_L, 12))
    }
}
