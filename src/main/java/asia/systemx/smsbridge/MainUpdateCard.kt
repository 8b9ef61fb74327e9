/*
 * Fills the update card from state.update: a title with the version, the changelog when it is
 * non-empty, and a button that calls actions.update.
 */
package asia.systemx.smsbridge

import android.widget.LinearLayout

class MainUpdateCard(
    private val k: Kit,
    private val state: MainState,
    private val actions: MainActions,
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
            // With no update, the card stays empty. This check also lets the lines below read
            // state.update as non-null.
            if (state.update == null) return
            card.addView(
                k.title(k.s(R.string.update_t, state.update.version), size = Type.TITLE_M)
            )
            if (state.update.changelog.isNotEmpty()) {
                card.addView(k.body(state.update.changelog))
            }
            // While downloading, the button shows the downloading label. Otherwise,
            // BuildConfig.INBOUND chooses between the button label and the link label.
            card.addView(
                k.primary(
                    if (state.update.downloading) k.s(R.string.update_downloading)
                    else k.s(
                        if (BuildConfig.INBOUND) R.string.update_btn else R.string.update_link
                    ),
                    top = 12,
                ) { actions.update() }
            )
    }
}
