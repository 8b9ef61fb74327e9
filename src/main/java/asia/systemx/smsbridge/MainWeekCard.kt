/*
 * Fills the week card with a title, followed either by bars and a legend drawn from state.week and
 * weekLabels, or by the empty text.
 */
package asia.systemx.smsbridge

import android.widget.LinearLayout

class MainWeekCard(
    private val k: Kit,
    private val state: MainState,
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
            card.addView(k.title(k.s(R.string.m_week), size = Type.TITLE_M))
            // An empty or all-zero week shows the empty text.
            if (state.week.any { day -> day.any { it != 0 } }) {
                // state.week holds one list per day, and a single non-zero value on any day is
                // enough to draw the bars.
                card.addView(k.bars(state.week, state.weekLabels))
                card.addView(k.legend(k.s(R.string.m_legend)))
            } else {
                card.addView(
                    k.body(k.s(R.string.m_week_empty))
                )
            }
    }
}
