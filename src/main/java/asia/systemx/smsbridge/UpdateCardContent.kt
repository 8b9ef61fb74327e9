package asia.systemx.smsbridge

import android.widget.LinearLayout

/** Content of the update banner card on the main screen. */
internal class UpdateCardContent(
    private val kit: Kit,
    private val state: MainState,
    private val actions: MainActions,
) : (LinearLayout) -> Unit {

    /**
     * Fills the soft-accent banner card that MainScreenContent adds only when update is non-null.
     */
    override fun invoke(card: LinearLayout) {
    }
}
