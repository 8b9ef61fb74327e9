package asia.systemx.smsbridge

import android.widget.LinearLayout

/** Content of the card shown below today's statistics on the main screen. */
internal class StatsCardContent(
    private val kit: Kit,
    private val state: MainState,
) : (LinearLayout) -> Unit {

    /**
     * Fills the card placed after the today KPIs and the pending line.
     */
    override fun invoke(card: LinearLayout) {
    }
}
