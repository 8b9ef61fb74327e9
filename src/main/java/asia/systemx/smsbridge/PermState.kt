package asia.systemx.smsbridge

enum class Status { READY, READY_OPT, OFF }

/** State read by Screens.permissions; plain defaults. */
data class PermState(
    val telecom: Status = Status.OFF,
    val callLog: Boolean = false,
    val overlay: Boolean = false,
    val inbound: Boolean = false,
    val defaultSms: Status = Status.OFF,
    val notif: Status = Status.OFF,
    val sensitiveLabel: String? = null,
    val sensitiveStatus: String = "",
    val notInList: List<String> = emptyList(),
)

class PermActions(
    val back: () -> Unit,
    val fix: (String) -> Unit = {},
    val callLog: () -> Unit = {},
    val overlay: () -> Unit = {},
    val repair: () -> Unit = {},
    val sms: () -> Unit = {},
)
