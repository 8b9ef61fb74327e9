package asia.systemx.smsbridge

/** Link console: what the core reported of this phone, and the phone's own facts. */
data class LinkState(
    val role: String,
    val health: Int,
    val sims: List<LinkSim>,
    val ussdAllowed: Boolean,
    val gatewayFlavor: Boolean,
    val gateway: Boolean,
    val defaultSms: Boolean,
    val repairAvailable: Boolean = false,
)

data class LinkSim(
    val slot: Int,
    val label: String,
    val balance: String,
    val sms: String,
    val checkedAt: String,
    val alarm: String,
)

class LinkActions(
    val ussdPermission: () -> Unit,
    val gateway: (Boolean) -> Unit,
    val back: () -> Unit,
    val disconnect: () -> Unit = {},
    val remote: () -> Unit = {},
    val local: () -> Unit = {},
    val close: () -> Unit = back,
)
