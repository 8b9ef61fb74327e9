package asia.systemx.smsbridge

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import org.json.JSONArray
import org.json.JSONObject

// Collects fatal crashes + recent system process exits, and uploads each
// event once, tagged with kind + reason.
//
// Two sources:
//  - an uncaught-exception handler installed at startup (instant capture);
//  - ActivityManager historical process-exit reasons (Android 11+), which
//    report crashes even after the process is gone (incl. low-memory kills).
object Crash {

    private const val MAX_FILES = 30
    private const val MAX_TEXT = 20000

    private fun dir(ctx: Context) = File(ctx.filesDir, "reports").apply { mkdirs() }

    // ---- uncaught exception handler -----------------------------------
    fun install(ctx: Context) {
        // The handler lives for the whole process, so it keeps the application context rather than
        // the caller's.
        val app = ctx.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                save(
                    app,
                    base(app, "crash")
                        .put("reason", e.javaClass.name)
                        .put("detail", "thread ${t.name}\n$sw"),
                )
            } catch (_: Throwable) {
                // never let crash capture itself crash the crasher
            }
            // Chain to the previous handler only after the report is on disk, so the platform's
            // normal crash handling still runs and ends the process.
            previous?.uncaughtException(t, e)
        }
    }

    // ---- report building / queue --------------------------------------
    fun base(ctx: Context, kind: String): JSONObject = JSONObject()
        .put("kind", kind)
        .put("app", ctx.packageName)
        .put("flavor", if (BuildConfig.INBOUND) "full" else "send")
        .put("version", BuildConfig.VERSION_NAME)
        .put("version_code", BuildConfig.VERSION_CODE)
        .put("brand", Build.MANUFACTURER ?: "")
        .put("model", Build.MODEL ?: "")
        .put("sdk", Build.VERSION.SDK_INT)
        .put("at", System.currentTimeMillis())

    fun save(ctx: Context, report: JSONObject) {
        // scrub free-text before it hits disk — crash traces / ANR dumps can
        // carry device secrets; only the cleaned copy is ever stored or sent
        report.put("detail", Scrub.clean(report.optString("detail")).take(MAX_TEXT))
        report.put("reason", Scrub.clean(report.optString("reason")).take(300))
        val dir = dir(ctx)
        // A name that starts with the timestamp makes name order match time order while timestamps
        // have the same digit count. A second report with the same time and kind overwrites the
        // first.
        val file = File(dir, "${report.optLong("at")}-${report.optString("kind")}.json")
        file.writeText(report.toString())
        // cap the number of backlogged reports; drop the oldest extras
        dir.listFiles()?.sortedBy { it.name }?.dropLast(MAX_FILES)?.forEach { it.delete() }
    }

    fun pending(ctx: Context): List<File> =
        dir(ctx).listFiles()?.filter { it.name.endsWith(".json") }?.sortedBy { it.name } ?: emptyList()

    // ---- exit-reason capture (Android 11+) ----------------------------
    fun reasonName(code: Int): String = when (code) {
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
        ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash"
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resources"
        ApplicationExitInfo.REASON_USER_REQUESTED, ApplicationExitInfo.REASON_USER_STOPPED ->
            "user"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "init_failure"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission"
        ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_FREEZER -> "battery"
        else -> "other"
    }

    fun collectExits(ctx: Context) {
        // getHistoricalProcessExitReasons exists only from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val am = ctx.getSystemService(ActivityManager::class.java) ?: return
        val seen = Store.long(ctx, "exits_seen_at")
        val exits = runCatching {
            // pid 0 asks for all processes of this package, with at most 20 of the latest records.
            am.getHistoricalProcessExitReasons(ctx.packageName, 0, 20)
        }.getOrDefault(emptyList())
        var newestSeen = seen
        // Only exits strictly newer than the stored mark are handled, so repeated calls never
        // count or report the same exit twice.
        exits.filter { it.timestamp > seen }.forEach { e ->
            newestSeen = maxOf(newestSeen, e.timestamp)
            var name = reasonName(e.reason)
            // an unclassified exit whose description mentions battery/doze/standby
            // restrictions is attributed to battery
            if (name == "other" && Regex("(?i)batter|doze|restrict|standby").containsMatchIn(e.description ?: ""))
                name = "battery"
            // Counted and logged before the user/exit_self skip, so those exits still show in
            // stats and the weekly summary.
            Store.putLong(ctx, "exit_$name", Store.long(ctx, "exit_$name") + 1)
            logExit(ctx, e.timestamp, name)
            // user-initiated stops are expected → counted, not reported.
            if (name == "user" || name == "exit_self") return@forEach
            val trace = if (e.reason == ApplicationExitInfo.REASON_ANR)
                // Trace read only for ANRs and capped at MAX_TEXT. Any read failure leaves it
                // null, so the report is still saved.
                runCatching { e.traceInputStream?.bufferedReader()?.use { it.readText().take(MAX_TEXT) } }.getOrDefault(null)
            else null
            val kind = if (name == "anr") "anr" else "exit"
            save(
                ctx,
                base(ctx, kind)
                    .put("at", e.timestamp)
                    .put("reason", name)
                    .put(
                        "detail",
                        listOfNotNull(
                            e.description,
                            "importance ${e.importance}",
                            "pss ${e.pss}",
                            trace?.ifEmpty { null },
                        ).joinToString("\n"),
                    ),
            )
        }
        // The mark only moves forward, and only when something newer was seen.
        if (newestSeen > seen) Store.putLong(ctx, "exits_seen_at", newestSeen)
    }

    // Rolling log of the last system exits with reasons, for the weekly diagnostic
    // summary. Counters only (exit_<name>) lose *which* days; the log keeps order
    // and recency (capped at 100 entries).
    fun logExit(ctx: Context, at: Long, name: String) {
        val arr = runCatching { JSONArray(Store.str(ctx, "exits_log", "[]")) }.getOrElse { JSONArray() }
        val out = JSONArray()
        // Keep at most the last 99 entries, then append one, so the log never exceeds 100. With
        // 100 stored, indices 1..99 survive plus the new entry.
        for (i in maxOf(0, arr.length() - 99) until arr.length()) out.put(arr.get(i))
        out.put(JSONObject().put("at", at).put("r", name))
        Store.putStr(ctx, "exits_log", out.toString())
    }

    // Exit-reason counts logged in the last 7 days.
    fun week(ctx: Context, now: Long = System.currentTimeMillis()): Map<String, Int> {
        val arr = runCatching { JSONArray(Store.str(ctx, "exits_log", "[]")) }.getOrElse { JSONArray() }
        // 7 * 86,400,000 ms = 604,800,000 ms.
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { now - it.optLong("at") < 7 * 86_400_000L }
            .groupingBy { it.optString("r") }.eachCount()
    }

    // ---- counters shown in the UI -------------------------------------
    fun stats(ctx: Context): Map<String, Long> = listOf(
        "battery", "low_memory", "crash", "anr", "user", "excessive_resources", "other",
    ).associateWith { Store.long(ctx, "exit_$it") }

    // ---- upload --------------------------------------------------------
    // Send every queued report to the org; delete each file once it's sent.
    fun send(ctx: Context, org: Org?): Int {
        var sent = 0
        for (file in pending(ctx)) {
            // An unreadable or unparseable file is deleted so it can't block the queue on every
            // send.
            val report = runCatching { JSONObject(file.readText()) }.getOrNull()
            if (report == null) {
                file.delete()
                continue
            }
            Api.crash(ctx, org, report)
            file.delete()
            sent++
        }
        return sent
    }

    // ---- on-demand user report ------------------------------------------
    fun manual(ctx: Context): JSONObject {
        val cutoff = System.currentTimeMillis() - 86_400_000L
        // 24h journal activity counted by kind
        val dao = BridgeDb.dao(ctx)
        // At most 500 rows per org are fetched before the 24h filter, so a busy org's counts top
        // out at 500.
        val recent = Store.orgs(ctx).flatMap { dao.recent(it.id, 500) }.filter { it.at >= cutoff }
        val byKind = recent.groupingBy { it.kind }.eachCount()

        val detail = buildString {
            appendLine("journal24h " + byKind.entries.joinToString(" ") { "${it.key}=${it.value}" })
            appendLine("exits " + stats(ctx).entries.joinToString(" ") { "${it.key}=${it.value}" })
            appendLine(
                "service_started_at ${Store.long(ctx, "service_started_at")} " +
                    "last_ok_at ${Store.long(ctx, "last_ok_at")}",
            )
            appendLine(
                "stopped_by_system ${Store.long(ctx, "stopped_by_system_n")} " +
                        "start_refused_at ${Store.long(ctx, "start_refused_at")}",
            )
            appendLine(
                "after_boot ${Store.long(ctx, "started_after_boot")} " +
                        "after_update ${Store.long(ctx, "started_after_update")}",
            )
            appendLine("sms_perm ${Setup.smsGranted(ctx)} queue ${Store.orgs(ctx).sumOf { Pending.size(ctx, it) }}")
        }
        return base(ctx, "manual").put("reason", "user_report").put("detail", detail)
    }
}
