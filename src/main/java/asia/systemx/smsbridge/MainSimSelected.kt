package asia.systemx.smsbridge

/**
 * Other positions shift down by one: position 2 picks state.sims[1].slot.
 */
class MainSimSelected(
    private val actions: MainActions,
    private val state: MainState,
) : (Int) -> Unit {
    // position 0 is the "any SIM" entry, passed on as -1
    override fun invoke(position: Int) =
        actions.sim(if (position == 0) -1 else state.sims[position - 1].slot)
}
