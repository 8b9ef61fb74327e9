package asia.systemx.smsbridge

import android.widget.LinearLayout

/** Hard-block must-update screen content. */
internal class MustUpdateScreenContent(
    private val kit: Kit,
    private val min: String,
    private val downloading: Boolean,
    private val action: () -> Unit,
) : (LinearLayout) -> Unit {

    override fun invoke(screen: LinearLayout) {
        // The body string gets the required minimum and the installed version as its format
        // arguments.
        screen.addView(kit.statusHero(
            kit.s(R.string.mu_t),
            kit.s(R.string.mu_b, min, Updater.installed(kit.ctx)),
            Tone.ERR
        ))
        screen.addView(kit.body(kit.s(R.string.mu_note), pb = 12))
        // The label reads downloading while a download runs. The "must_update" tag lets the button
        // be found with findViewWithTag.
        screen.addView(kit.primary(
            if (downloading) kit.s(R.string.update_downloading)
            else kit.s(if (BuildConfig.INBOUND) R.string.update_btn else R.string.update_link),
            16,
            action
        ).apply { tag = "must_update" })
    }
}
