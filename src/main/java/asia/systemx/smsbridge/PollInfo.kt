package asia.systemx.smsbridge

/** Device state reported with each poll (see Api.poll). */
data class PollInfo(
    val battery: Int,          // percent
    val charging: Boolean,
    val wait: Boolean,         // the phone waits for a long poll
    val permSms: Boolean,
    val alarm: Boolean,        // exact alarms allowed
    val powerSave: Boolean,
    val batteryOpt: Boolean,
    val calls: Boolean,
    val callLog: Boolean,
    val overlay: Boolean,
    val simSlot: Int           // chosen slot, -1 when none
)
