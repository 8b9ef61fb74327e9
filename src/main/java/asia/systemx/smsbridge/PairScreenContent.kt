/*
 * Builds the pairing screen: a card offering scan, then a manual code field whose text is handed
 * to submit through PairSubmitAction when the send button is pressed.
 */
package asia.systemx.smsbridge

import android.widget.LinearLayout

/** Full-screen pairing flow. */
internal class PairScreenContent(
    private val kit: Kit,
    private val scan: () -> Unit,
    private val submit: (String) -> Unit,
) : (LinearLayout) -> Unit {

    override fun invoke(screen: LinearLayout) {
        screen.addView(kit.card(8) {
            PairCardContent(kit, scan).invoke(this)
        })

        val code = kit.field(kit.s(R.string.pair_code_hint), pb = 16)
        screen.addView(code)
        screen.addView(kit.secondary(kit.s(R.string.pair_send), 12, PairSubmitAction(submit, code)))
    }
}
