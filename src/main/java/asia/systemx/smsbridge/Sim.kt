package asia.systemx.smsbridge

/** One SIM card: slot index, carrier/display label and phone number ("" when unknown). */
data class Sim(val slot: Int, val label: String, val number: String)
