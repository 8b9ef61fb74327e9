package asia.systemx.smsbridge

import android.widget.LinearLayout
import android.widget.Switch

/** Settings screen body: orgs, sending, screens, about. */
internal class SettingsContent(
    private val kit: Kit,
    private val state: SettingsState,
    private val actions: SettingsActions,
) : (LinearLayout) -> Unit {

    override fun invoke(screen: LinearLayout) {
        screen.addView(kit.section(kit.s(R.string.s_orgs)))
        screen.addView(kit.card {
            state.orgs.forEach { addView(kit.body(it)) }
            addView(kit.body(kit.s(R.string.s_switch_b), size = Type.BODY_S, top = 8))
            addView(kit.secondary(kit.s(R.string.s_switch), 8, actions.switchOrg).apply { tag = "switch" })
        })

        screen.addView(kit.section(kit.s(R.string.s_send)))
        screen.addView(kit.card {
            addView(kit.body(kit.s(R.string.s_pace, state.intervalS, state.dailyLimit)))
            addView(kit.body(kit.s(R.string.s_pace_note), size = Type.BODY_S))
            addView(kit.body(kit.s(R.string.s_conn, kit.s(if (Store.online(kit.ctx)) R.string.s_conn_on else R.string.s_conn_off)), top = 8))
        })
        // Quick replies answer forwarded SMS, so only the full flavour has them.
        if (state.inboundFlavor) screen.addView(kit.card(top = 8) {
            addView(Switch(kit.ctx).apply {
                text = kit.s(R.string.s_quick)
                isChecked = state.quickOn
                setOnCheckedChangeListener { _, on -> actions.quick(on) }
                tag = "quick"
            })
            addView(kit.body(kit.s(R.string.s_quick_b), size = Type.BODY_S))
        })

        screen.addView(kit.section(kit.s(R.string.s_background)))
        screen.addView(kit.card {
            addView(kit.listRow(kit.s(R.string.p_title), kit.s(R.string.how_allow)).apply { setOnClickListener { actions.permissions() }; tag = "permissions" })
            addView(kit.divider())
            addView(kit.listRow(kit.s(R.string.s_assist), kit.s(R.string.s_assist_b)).apply { setOnClickListener { actions.assist() }; tag = "assist" })
            addView(kit.divider())
            addView(kit.listRow(kit.s(R.string.s_privacy), "").apply { setOnClickListener { actions.privacy() }; tag = "privacy" })
            addView(kit.divider())
            addView(kit.listRow(kit.s(R.string.d_title), "").apply { setOnClickListener { actions.diag() }; tag = "diag" })
            addView(kit.divider())
            addView(kit.listRow(kit.s(R.string.l_title), "").apply { setOnClickListener { actions.link() }; tag = "link" })
        })

        screen.addView(kit.section(kit.s(R.string.s_about)))
        screen.addView(kit.card {
            addView(kit.body(kit.s(R.string.s_version, state.version)))
            // null: not checked yet; false: a newer version exists or the check failed.
            val latest = Store.latest(kit.ctx)
            when (state.upToDate) {
                true -> addView(kit.body(kit.s(R.string.s_up_to_date), size = Type.BODY_S))
                false -> addView(kit.body(if (Updater.newer(latest, state.version)) kit.s(R.string.update_t, latest)
                    else kit.s(R.string.err_network), size = Type.BODY_S))
                null -> {}
            }
            addView(kit.secondary(kit.s(R.string.s_check_update), 8, actions.checkUpdate).apply { tag = "check_update" })
            addView(kit.body(kit.s(R.string.s_lang_note), size = Type.BODY_S, top = 8))
        })
        if (state.paired) screen.addView(kit.secondary(kit.s(R.string.s_unpair), 16, actions.unpair).apply { tag = "unpair" })
    }
}
