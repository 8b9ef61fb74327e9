/*
 * Fills the setup card with a progress title built from setupDone and setupTotal, and a primary
 * button that calls actions.setup.
 */
package asia.systemx.smsbridge

import android.widget.LinearLayout

class MainSetupCard(
    private val k: Kit,
    private val state: MainState,
    private val actions: MainActions,
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.addView(
            k.title(
                k.s(R.string.m_setup_need, state.setupDone, state.setupTotal),
                size = Type.TITLE_M,
            )
        )
        // The "setup" tag lets the button be found with a tag lookup.
        card.addView(
            k.primary(k.s(R.string.m_setup_btn), top = 12) { actions.setup() }
                .apply { tag = "setup" }
        )
    }
}
