package asia.systemx.smsbridge

/** Dashboard callbacks. */
class MainActions(
    val pair: () -> Unit,
    val setup: () -> Unit,
    val pause: () -> Unit,
    val resume: () -> Unit,
    val sim: (Int) -> Unit,
    val test: () -> Unit,
    val journal: () -> Unit,
    val settings: () -> Unit,
    val update: () -> Unit,
    val onSwitchOrg: (String) -> Unit,
    val removeOrg: () -> Unit,
    val conversation: (Long) -> Unit = {},
    val newMessage: () -> Unit = {},
) {
    fun org(id: String) = onSwitchOrg(id)
    fun onSelectSim(slot: Int, label: String) = sim(slot)
}
