/*
 * Runs the app's main screen: on create it sends the user to onboarding if needed, asks for
 * permissions and starts BridgeService once paired. While the activity is resumed, a
 * self-rescheduling tick redraws every 5 seconds. Each redraw may start a background fetch of
 * 7-day stats and version info, at most once a minute, then builds a MainState from local storage
 * and draws it through Kit. When Release.mustUpdate holds, only the update screen is shown. User
 * actions call Api on background threads and return to the UI thread with runOnUiThread to toast
 * or redraw; the update and lastStats fields are shared between render, loadStats' thread and
 * startUpdate.
 */
package asia.systemx.smsbridge

import android.content.Intent
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.Date
import kotlin.concurrent.thread
import org.json.JSONArray

/**
 * Shell chính — nó chỉ LẤY state (quyền lấy từ Setup) rồi vẽ qua Screens + Kit.
 *
 * Cập nhật: bản FULL (BuildConfig.INBOUND) tự TẢI APK qua Updater;
 * lỗi thì báo về qua runOnUiThread. Bản LITE mở link qua trình duyệt.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Bound to the main looper so the tick's render always runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays null until version info is known; startUpdate does nothing while it is null.
     */
    private var update: UpdateInfo? = null
    /**
     * Epoch millis of the last stats fetch; resetting it to 0 makes the next render fetch again.
     */
    private var lastStats = 0L

    /**
     * The 5-second redraw only rereads local data; network calls are throttled separately in
     * loadStats.
     */
    private val tick = object : Runnable {
        override fun run() { render(); handler.postDelayed(this, 5_000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Onboarding opens on top, but this activity still goes on to request permissions and
        // start the service.
        if (!Store.flag(this, "onboarded")) {
            startActivity(Intent(this, OnboardingActivity::class.java))
        }
        requestPermissions(Setup.permissionsToAsk(), 1)
        // The service is started only once a pairing exists.
        if (Store.paired(this)) BridgeService.start(this)
    }

    /**
     * onPause removes the tick, so a later resume posts it again without starting a second loop.
     */
    override fun onResume() { super.onResume(); handler.post(tick) }
    override fun onPause() { handler.removeCallbacks(tick); super.onPause() }

    /** State = mọi thứ màn hình cần. */
    fun state(): MainState {
        val s = Setup.state(this)
        val (chart, labels) = week()
        val org = Store.current(this)
        // A current org that is present but inactive counts as unpaired; setupTotal is fixed at 4.
        return MainState(
            paired = org?.active == true,
            online = Store.online(this),
            pausedLabel = pausedLabel(),
            permOk = s.sms, setupDone = s.done, setupTotal = 4,
            sent = Journal.count(this, "sent"),
            delivered = Journal.count(this, "delivered"),
            inbound = Journal.count(this, "inbound"),
            week = chart, weekLabels = labels,
            sims = Sims.list(this),
            simSlot = Store.simSlot(this),
            battery = getSystemService(BatteryManager::class.java)
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
            intervalS = Store.intervalS(this),
            dailyLimit = Store.dailyLimit(this),
            lastSeen = lastSeen(),
            update = update,
            orgs = Store.orgs(this).map {
                // A blank name falls back to org_default with the id minus its first character,
                // e.g. id "o42" gives "42".
                OrgChip(
                    id = it.id,
                    name = it.name.ifBlank { getString(R.string.org_default, it.id.drop(1)) },
                    revoked = !it.active,
                )
            },
            current = org?.id ?: "",
            revoked = org?.revoked ?: "",
            simCfg = simCfg(org),
            pending = org?.let { Pending.size(this, it) } ?: 0,
        )
    }

    /** Cấu hình từng SIM theo slot: giới hạn và trạng thái tạm dừng. */
    private fun simCfg(org: Org?): Map<Int, Pair<Int, Boolean>> {
        // Missing or malformed sims_cfg parses as an empty array, so the map is empty.
        val arr = runCatching { JSONArray(Store.ostr(this, org, "sims_cfg", "[]")) }
            .getOrDefault(JSONArray())
        val out = mutableMapOf<Int, Pair<Int, Boolean>>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Missing keys default to slot 0, limit 0, not paused; a repeated slot keeps the later
            // entry. Example: [{"slot":1,"limit":50,"paused":true}] gives {1 to (50, true)}.
            out[o.optInt("slot")] = o.optInt("limit") to o.optBoolean("paused")
        }
        return out
    }

    private fun render() {
        // The fetch runs asynchronously, so its results show up on a later render, not this one.
        loadStats()
        val kit = Kit(this)

        // Bắt buộc cập nhật thì chỉ hiện màn cập nhật.
        if (Release.mustUpdate(this)) {
            // With no server info yet, the version is filled from latest_version, falling back
            // to min_version, with an empty changelog.
            if (update == null) {
                // Without server info, the version comes from latest_version, or min_version if
                // that is empty, so startUpdate has a non-null update.
                val version = Store.str(this, "latest_version").ifEmpty { Store.str(this, "min_version") }
                update = UpdateInfo(version, "")
            }
            setContentView(kit.screen(getString(R.string.app_name)) {
                MustUpdateScreenContent(kit, Store.str(this@MainActivity, "min_version"), update?.downloading == true) { startUpdate() }.invoke(this)
            })
            // Returning here means no main-screen actions can be reached while an update is
            // required.
            return
        }

        // onSwitchOrg resets lastStats so the newly selected org's stats are fetched during the
        // render that follows.
        val actions = MainActions(
            pair = { startActivity(Intent(this, PairActivity::class.java)) },
            setup = { startActivity(Intent(this, PermissionsActivity::class.java)) },
            pause = { askPause() },
            resume = { doPause("resume") },
            sim = { Store.setSimSlot(this, it); render() },
            test = { askTest() },
            journal = { startActivity(Intent(this, JournalActivity::class.java)) },
            settings = { startActivity(Intent(this, SettingsActivity::class.java)) },
            update = { startUpdate() },
            onSwitchOrg = { id -> Store.setCurrent(this, id); lastStats = 0L; render() },
            removeOrg = { Store.current(this)?.let { Store.remove(this, it.id) }; render() },
        )
        val st = state()
        // Screens.main's frame: the journal in the top bar only once paired.
        val trailing = if (st.paired) listOf(R.drawable.ic_list to actions.journal, R.drawable.ic_settings to actions.settings)
            else listOf(R.drawable.ic_settings to actions.settings)
        // The whole view is rebuilt on every render, including each 5-second tick.
        setContentView(kit.screen(getString(R.string.app_name), trailing = trailing) { MainScreenContent(st, kit, actions).invoke(this) })
    }

    /** Thống kê 7 ngày + kiểm cập nhật — mỗi phút một lần, không dồn request. */
    private fun loadStats() {
        val org = Store.current(this) ?: return
        // Example: with a fetch at 10:00:00, a tick at 10:00:55 is skipped and one at 10:01:00
        // fetches. An inactive org never fetches.
        if (!org.active || System.currentTimeMillis() - lastStats < 60_000) return
        // Stamped before the thread starts, so slow or failed requests are not repeated by
        // following ticks; a failure waits a full minute.
        lastStats = System.currentTimeMillis()
        thread {
            // On failure the previously stored stats7 stays in place.
            runCatching {
                val days = Api.stats(this).getJSONArray("days")
                Store.putOstr(this, org, "stats7", days.toString())
            }
            // Chưa có thông tin cập nhật thì hỏi server bản mới nhất.
            if (Updater.available(this) && update == null) {
                runCatching {
                    val v = Api.version(this)
                    update = UpdateInfo(v.optString("latest"), v.optString("changelog"))
                }
            }
        }
    }

    private fun week(): Pair<List<IntArray>, List<String>> {
        // stats7 is stored per org, so switching orgs changes the chart.
        val arr = runCatching {
            JSONArray(Store.ostr(this, Store.current(this), "stats7", "[]"))
        }.getOrDefault(JSONArray())
        val fmt = java.text.SimpleDateFormat("EE", java.util.Locale.getDefault())
        val src = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        // One [sent, delivered] pair per day, in the order the server returned them.
        val chart = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            intArrayOf(o.optInt("sent"), o.optInt("delivered"))
        }
        val labels = (0 until arr.length()).map {
            runCatching {
                // The label is the first two letters of the localized short weekday, e.g. "Mon"
                // gives "Mo"; an unparseable day gives "" so labels stay aligned with chart.
                fmt.format(src.parse(arr.getJSONObject(it).getString("day"))!!).take(2)
            }.getOrDefault("")
        }
        return chart to labels
    }

    private fun pausedLabel(): String? {
        val until = Store.pausedUntil(this)
        // An empty value means not paused, and no pause label is shown.
        if (until.isEmpty()) return null
        // A value beginning with 2999 is shown with the manual-pause label instead of a time.
        if (until.startsWith("2999")) return getString(R.string.m_paused_manual)
        // Only the first 19 characters are parsed, as UTC, so a trailing offset or fraction is
        // ignored. The time is then shown in the device zone, e.g. 14:30 UTC shows as 21:30 at
        // UTC+7.
        val d = runCatching {
            java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
                .parse(until.take(19))
        }.getOrNull()
        // If parsing fails, the raw stored string is shown.
        return getString(
            R.string.m_paused_until,
            d?.let {
                java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(it)
            } ?: until,
        )
    }

    private fun lastSeen(): String {
        val t = Store.long(this, "last_ok_at")
        // 0 means no successful contact has been recorded.
        if (t == 0L) return "—"
        // Within 90 seconds the "now" label is shown; otherwise the clock time of the last
        // success.
        if (System.currentTimeMillis() - t < 90_000) return getString(R.string.m_last_now)
        return java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(Date(t))
    }

    // ── Tạm dừng ──────────────────────────────────────────────────

    private fun askPause() {
        // Indexes must match the dialog items' order below; reorder both together.
        val modes = listOf("hour", "morning", "manual")
        AlertDialog.Builder(this)
            .setTitle(R.string.pause_title)
            .setItems(arrayOf(
                getString(R.string.pause_hour),
                getString(R.string.pause_morning),
                getString(R.string.pause_manual),
            )) { _, i -> doPause(modes[i]) }
            .show()
    }

    /** Gọi server rồi GHI NHỚ mốc từ CHÍNH phản hồi. */
    private fun doPause(mode: String) = thread {
        runCatching {
            val r = Api.pause(this, mode)
            // A JSON null becomes an empty string, which pausedLabel treats as not paused; resume
            // passes "resume" as the mode.
            val until = if (r.isNull("paused_until")) ""
                else r.optString("paused_until")
            // The stored time is always the server's value, never one computed locally.
            Store.putOstr(this, Store.current(this), "paused_until", until)
        }.onFailure {
            runOnUiThread { toast(getString(R.string.err_network)) }
        }
        // Redraws whether the call succeeded or failed.
        runOnUiThread { render() }
    }

    // ── Test ──────────────────────────────────────────────────────

    private fun askTest() {
        val kit = Kit(this)
        // The default number is the saved my_phone, else the first SIM with a known number, else
        // empty.
        val num = Store.str(this, "my_phone").ifEmpty {
            Sims.list(this).firstOrNull { it.number.isNotEmpty() }?.number ?: ""
        }
        val field = kit.field(getString(R.string.test_hint), num, true, 0)
        AlertDialog.Builder(this)
            .setTitle(R.string.test_title)
            .setView(kit.column(20).apply { addView(field) })
            .setPositiveButton(R.string.test_send) { _, _ ->
                val phone = field.text.toString()
                // Saved before sending, so the field is prefilled next time even if the send
                // fails.
                Store.putStr(this, "my_phone", phone)
                thread {
                    // A failure's exception message is shown, falling back to err_network when it
                    // has none.
                    val r = runCatching { Api.test(this, phone) }
                    runOnUiThread {
                        toast(
                            if (r.isSuccess) getString(R.string.test_ok)
                            else r.exceptionOrNull()?.message ?: getString(R.string.err_network)
                        )
                    }
                }
            }
            .setNegativeButton(R.string.restricted_close, null)
            .show()
    }

    // ── Cập nhật ──────────────────────────────────────────────────

    private fun startUpdate() {
        val u = update ?: return
        // Uses latest_url when one is stored, otherwise a default download location chosen by
        // build variant.
        val url = Store.str(this, "latest_url").ifEmpty {
            "https://downloads.example/sms-bridge/" +
                if (BuildConfig.INBOUND) "bridge-full.apk" else "bridge.apk"
        }
        if (!BuildConfig.INBOUND) {
            // Bản LITE mở link qua trình duyệt; không mở được thì báo lỗi.
            runCatching {
                startActivity(Intent(
                    Intent.ACTION_VIEW,
                    android.net.Uri.parse(url),
                ))
            }.onFailure { toast(getString(R.string.update_fail)) }
            return
        }
        // Marks the update as downloading and redraws so the screen shows that state before the
        // download begins.
        update = u.copy(downloading = true)
        render()
        Updater.download(this, url) {
            // On failure, restores the UpdateInfo held before the download started and redraws.
            runOnUiThread { toast(getString(R.string.update_fail)); update = u; render() }
        }
    }

    fun toast(s: String) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    }
}
