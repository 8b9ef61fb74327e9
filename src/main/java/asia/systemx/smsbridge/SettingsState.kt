/*
 * Holds the values a settings view draws from as one immutable value. Only the first six fields
 * lack defaults, so callers must give those and may leave out the rest.
 */
package asia.systemx.smsbridge

/**
 * Being a data class, copy() gives changed versions. The nullable upToDate can hold three states.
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
    // Read by Screens.settings only; plain defaults.
    val fastMode: Boolean = false,
    val promisesHealthy: Boolean = true,
    val fixFirst: FixFirst? = null,
    val callsLive: Boolean = false,
    val consoleLabel: String? = null,
    val batteryLive: Boolean = false,
    val repairLive: Boolean = false,
    val diagnostics: Boolean = false,
)

/**
 * Pairs two strings. SettingsState.fixFirst defaults to null, meaning no pair is set.
 */
data class FixFirst(val label: String, val fix: String)
