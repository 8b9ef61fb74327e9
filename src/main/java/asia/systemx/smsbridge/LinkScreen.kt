/*
 * Builds the link screen from top to bottom out of a LinkState. It adds a status hero for role and
 * health, then the SIM section, then the reserve section, and the gateway section only when
 * gatewayFlavor is set. Each card gets its content as a (LinearLayout) -> Unit object, and
 * LinkActions is passed down so buttons and switches can report back.
 */
package asia.systemx.smsbridge

import android.widget.LinearLayout

class LinkScreen(
    private val state: LinkState,
    private val k: Kit,
    private val actions: LinkActions,
) : (LinearLayout) -> Unit {
    override fun invoke(screen: LinearLayout) {
            // Any role other than "backup", an empty one included, counts as primary.
            val primary = state.role != "backup"
            // Health picks the tone: 80 and above is OK, 50 to 79 is WARN, and below 50 is ERR.
            // For example, 65 gives WARN.
            screen.addView(
                k.statusHero(
                    title = k.s(if (primary) R.string.l_primary else R.string.l_backup),
                    subtitle = k.s(if (primary) R.string.l_primary_b else R.string.l_backup_b),
                    tone = if (state.health >= 80) Tone.OK else if (state.health >= 50) Tone.WARN else Tone.ERR,
                )
            )
            screen.addView(
                k.body(k.s(R.string.l_health, state.health), size = Type.BODY_S, top = 8)
            )

            screen.addView(k.section(k.s(R.string.l_sims)))
            screen.addView(k.card(top = 8, content = LinkSimsCard(state, k)))
            screen.addView(k.body(k.s(R.string.l_ussd_note), size = Type.BODY_S, top = 8))
            // The permission button appears only while USSD is not allowed.
            if (!state.ussdAllowed) {
                screen.addView(k.secondary(k.s(R.string.l_ussd_allow)) { actions.ussdPermission() })
            }

            screen.addView(k.section(k.s(R.string.l_reserve)))
            screen.addView(k.card(top = 8, content = LinkReserveCard(k)))

            // Without the flavor, none of the gateway section, its card or its note is added.
            if (state.gatewayFlavor) {
                screen.addView(k.section(k.s(R.string.l_gw)))
                screen.addView(k.card(top = 8, content = LinkGatewayCard(k, state, actions)))
                screen.addView(k.body(k.s(R.string.l_gw_note), size = Type.BODY_S, top = 8))
            }
    }
}
