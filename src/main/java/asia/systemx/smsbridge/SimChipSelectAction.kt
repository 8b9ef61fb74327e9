/*
 * Maps a SIM chip index back to a slot; chip 0 is automatic.
 */
package asia.systemx.smsbridge

/** SIM chip selection on the main screen. */
internal class SimChipSelectAction(
    private val actions: MainActions,
    private val state: MainState,
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        val i = index - 1
        val sims = state.sims
        // Chip 0 sends slot -1 with an empty label; chip n uses sims[n - 1].
        val (slot, label) = if (index == 0) -1 to "" else sims[i].slot to sims[i].label
        actions.onSelectSim(slot, label)
    }
}
