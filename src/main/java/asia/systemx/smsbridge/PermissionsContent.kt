package asia.systemx.smsbridge

import android.os.Build
import android.widget.LinearLayout

/** Permissions screen body: the four setup steps Setup.state counts, each with its fix button. */
internal class PermissionsContent(
    private val kit: Kit,
    private val state: Setup.State,
    private val restricted: Boolean,
    private val actions: PermActions,
) : (LinearLayout) -> Unit {

    override fun invoke(screen: LinearLayout) {
        val total = 4
        screen.addView(kit.body(
            if (state.done >= total) kit.s(R.string.p_all_done) else kit.s(R.string.p_progress, state.done, total),
            bold = true,
        ))
        step(screen, state.sms, R.string.p_sms, kit.s(R.string.p_sms_b), R.string.p_sms_btn) { actions.sms() }
        // Android blocks some permissions of sideloaded apps until "restricted settings" are allowed.
        if (!state.sms && restricted) step(screen, false, R.string.p_restricted, kit.s(R.string.p_restricted_b),
            R.string.p_restricted_btn) { actions.fix("restricted") }
        step(screen, state.notif, R.string.p_notif, kit.s(R.string.p_notif_b), R.string.p_notif_btn) { actions.fix("notif") }
        step(screen, state.battery, R.string.p_battery, kit.s(R.string.p_battery_b), R.string.p_battery_btn) { actions.fix("battery") }
        step(screen, state.autostart, R.string.p_autostart, kit.s(guide()), R.string.p_autostart_btn) { actions.fix("autostart") }
        if (!state.autostart) screen.addView(kit.link(kit.s(R.string.p_autostart_done), 8) { actions.fix("autostart_done") }
            .apply { tag = "autostart_done" })
    }

    private fun step(screen: LinearLayout, ok: Boolean, title: Int, body: String, btn: Int, fix: () -> Unit) {
        screen.addView(kit.card(top = 12, bg = if (ok) R.color.sx_ok_soft else R.color.sx_surface) {
            addView(kit.title(kit.s(title)))
            addView(kit.body(body, size = Type.BODY_S, top = 4))
            if (ok) addView(kit.pill(kit.s(R.string.p_done), R.color.sx_ok, R.color.sx_ok_soft))
            else addView(kit.primary(kit.s(btn), 8, fix).apply { tag = "p_$title" })
        })
    }

    /** Autostart lives in each brand's own settings. */
    private fun guide(): Int = when (Build.MANUFACTURER.lowercase()) {
        "xiaomi", "redmi", "poco" -> R.string.g_xiaomi
        "huawei", "honor" -> R.string.g_huawei
        "oppo", "realme", "oneplus", "vivo" -> R.string.g_oppo
        "samsung" -> R.string.g_samsung
        else -> R.string.g_other
    }
}
