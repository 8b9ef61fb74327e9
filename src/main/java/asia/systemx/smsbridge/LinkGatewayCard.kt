/*
 * Fills a card with one row: a text column with the gateway title and status line, followed by a
 * switch. Both the switch and the status text are driven by gateway && defaultSms, and toggling
 * the switch passes the new value to actions.gateway.
 */
package asia.systemx.smsbridge

import android.widget.LinearLayout
import android.widget.Switch

class LinkGatewayCard(
    private val k: Kit,
    private val state: LinkState,
    private val actions: LinkActions,
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
            val row = k.row()
            val texts = k.column().apply {
                // Width 0 with weight 1 gives the text column all the space the switch leaves,
                // which keeps the switch at the end of the row.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                addView(k.title(k.s(R.string.l_gw_t), Type.TITLE_S))
                addView(
                    k.body(
                        k.s(if (state.gateway && state.defaultSms) R.string.l_gw_on else R.string.l_gw_b),
                        size = Type.BODY_S,
                    )
                )
            }
            row.addView(texts)
            val sw = Switch(k.ctx).apply {
                // Checked only when both flags are true, so gateway on without defaultSms shows as
                // off.
                isChecked = state.gateway && state.defaultSms
                // The listener is attached after isChecked is set, so setting the initial state
                // does not call actions.gateway.
                setOnCheckedChangeListener { _, on -> actions.gateway(on) }
                tag = "gateway"
            }
            row.addView(sw)
            card.addView(row)
    }
}
