package asia.systemx.smsbridge

/** Call assistance: the phone's call capabilities and the call-through switch. */
data class AssistState(
    val addon: Boolean,
    val voice: Boolean,
    val callLog: Boolean,
    val overlaySupported: Boolean,
    val overlay: Boolean,
    val dial: Boolean,
)

class AssistActions(
    val back: () -> Unit,
    val callLog: () -> Unit,
    val overlay: () -> Unit,
    val dial: (Boolean) -> Unit,
)
