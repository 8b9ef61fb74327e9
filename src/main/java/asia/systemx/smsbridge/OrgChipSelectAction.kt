package asia.systemx.smsbridge

/** Organization chip selection on the main screen. */
internal class OrgChipSelectAction(
    private val actions: MainActions,
    private val state: MainState,
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        val org = state.orgs[index]
        // The index follows the orgs order. Tapping the current org's chip does nothing.
        if (org.id != state.current) actions.onSwitchOrg(org.id)
    }
}
