package asia.systemx.smsbridge

/** One journal row as the journal screen shows it. */
data class JItem(val kind: String, val phone: String, val time: String, val text: String)
