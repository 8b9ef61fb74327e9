package asia.systemx.smsbridge

/** Everything the dashboard shows; built by MainActivity.state(). */
data class MainState(
    val paired: Boolean,
    val online: Boolean,
    val pausedLabel: String?,
    val permOk: Boolean,
    val setupDone: Int,
    val setupTotal: Int,
    val sent: Int,
    val delivered: Int,
    val inbound: Int,
    val week: List<IntArray>,
    val weekLabels: List<String>,
    val sims: List<Sim>,
    val simSlot: Int,
    val battery: Int,
    val intervalS: Int,
    val dailyLimit: Int,
    val lastSeen: String,
    val update: UpdateInfo?,
    val orgs: List<OrgChip>,
    val current: String,
    val revoked: String,
    val simCfg: Map<Int, Pair<Int, Boolean>>,
    val pending: Int,
    val conversations: List<Conversation> = emptyList(),
) {
    val paused: Boolean get() = pausedLabel != null
}

data class OrgChip(val id: String, val name: String, val revoked: Boolean)

/** A thread in Screens.main's conversation list. */
data class Conversation(val id: Long, val name: String, val at: Long, val preview: String)
