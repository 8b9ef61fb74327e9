/*
 * Passes the id of the org at the chosen position in state.orgs to actions.org.
 */
package asia.systemx.smsbridge

class MainOrgSelected(
    private val actions: MainActions,
    private val state: MainState,
) : (Int) -> Unit {
    override fun invoke(position: Int) = actions.org(state.orgs[position].id)
}
