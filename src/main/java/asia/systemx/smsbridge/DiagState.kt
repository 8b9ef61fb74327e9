/*
 * Holds the data and callbacks for the diagnostics screen built by Screens.diag. DiagState carries
 * the chosen tab, the sign-in, loading and error flags, and the crash, error, repair and quality
 * figures. Three row types list grouped items, and DiagActions bundles the user actions.
 */
package asia.systemx.smsbridge

/** State read by Screens.diag; plain defaults. */
data class DiagState(
    val tab: Tab = Tab.CRASHES,
    val signedIn: Boolean = false,
    val loading: Boolean = false,
    val error: Boolean = false,
    val crashTotal: Int = 0,
    val days: Int = 7,
    val crashInsight: String? = null,
    val crashClusters: List<CrashGroup> = emptyList(),
    val crashIssues: List<CrashGroup> = emptyList(),
    val errTotal: Int = 0,
    val errorIssues: List<ErrorIssue> = emptyList(),
    val repairHero: String = "",
    val repairCount: Int = 0,
    val repairGroups: List<RepairGroup> = emptyList(),
    val crashFree: String = "",
    val restarts: Int = 0,
    val disk: String? = null,
    val memory: String? = null,
    val battery: String? = null,
    val net: String? = null,
) {
    /**
     * The four tabs; CRASHES is the default.
     */
    enum class Tab { CRASHES, ERRORS, REPAIRS, QUALITY }
}

/**
 * versionCode is nullable, so a group may carry no app version.
 */
data class CrashGroup(val isAnr: Boolean, val versionCode: Int?, val reason: String, val sessions: Int, val count: Int)
data class ErrorIssue(val versionCode: Int?, val title: String, val sessions: Int, val count: Int)
data class RepairGroup(val kind: String, val occurrences: Int, val issues: Int)

/**
 * Only back must be given; every other action defaults to doing nothing.
 */
class DiagActions(
    val back: () -> Unit,
    val tab: (DiagState.Tab) -> Unit = {},
    val signIn: () -> Unit = {},
    val retry: () -> Unit = {},
    val openCrash: (CrashGroup) -> Unit = {},
    val openError: (ErrorIssue) -> Unit = {},
    val panic: () -> Unit = {},
    val openRepair: (RepairGroup) -> Unit = {},
)
