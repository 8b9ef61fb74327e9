package asia.systemx.smsbridge

import android.widget.LinearLayout

/** Content of the setup card shown while setup is incomplete. */
internal class SetupCardContent(
    private val kit: Kit,
    private val state: MainState,
    private val actions: MainActions,
) : (LinearLayout) -> Unit {

    /**
     * Fills the warn-coloured card shown while setupDone is below setupTotal.
     */
    override fun invoke(card: LinearLayout) {
    }
}
