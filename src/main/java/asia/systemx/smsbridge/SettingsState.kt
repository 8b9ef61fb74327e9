package asia.systemx.smsbridge

/**
 * Immutable snapshot; orgs and quickOn take defaults when callers omit them.
 */
data class SettingsState(
    val paired: Boolean,
    val version: String,
    val inboundFlavor: Boolean,
    val intervalS: Int,
    val dailyLimit: Int,
    val upToDate: Boolean?,
    val orgs: List<String> = emptyList(),
    val quickOn: Boolean = true,
)
