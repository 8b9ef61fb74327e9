package asia.systemx.smsbridge

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray

object Store {
    private var cached: SharedPreferences? = null
    private val lock = Any()

    /**
     * Passing null clears the cached handle, so the next prefs() call builds the encrypted store
     * again.
     */
    fun useForTests(p: SharedPreferences?) { cached = p }

    /** Single shared handle, created once and reused. */
    fun prefs(ctx: Context): SharedPreferences {
        cached?.let { return it }
        val masterKey = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            ctx, "bridge", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        ).also { cached = it }
    }

    private fun migrate(ctx: Context) {
        val p = prefs(ctx)
        // The presence of "orgs" marks migration as done, even when an empty array was written
        // because no legacy token existed.
        if (p.contains("orgs")) return
        val token = p.getString("token", "") ?: ""
        val arr = JSONArray()
        if (token.isNotEmpty()) {
            val o = Org("o1", p.getString("api", "https://app.relay-service.example/api") ?: "https://app.relay-service.example/api",
                token, p.getLong("device", 0), "")
            arr.put(o.toJson())
            p.edit().putString("current", "o1").apply()
        }
        // The legacy token is removed only after it has been copied into the org list.
        p.edit().putString("orgs", arr.toString()).remove("token").apply()
    }

    fun orgs(ctx: Context): List<Org> = synchronized(lock) {
        migrate(ctx)
        // Unparsable JSON yields an empty list instead of throwing.
        val arr = runCatching { JSONArray(prefs(ctx).getString("orgs", "[]")) }.getOrNull() ?: JSONArray()
        List(arr.length()) { Org.of(arr.getJSONObject(it)) }
    }

    private fun saveOrgs(ctx: Context, list: List<Org>) {
        val arr = JSONArray(); list.forEach { arr.put(it.toJson()) }
        prefs(ctx).edit().putString("orgs", arr.toString()).apply()
    }

    fun current(ctx: Context): Org? {
        val list = orgs(ctx)
        val id = prefs(ctx).getString("current", "") ?: ""
        // Falls back to the first org when the stored id is empty or no longer matches any org.
        return list.find { it.id == id } ?: list.firstOrNull()
    }

    fun org(ctx: Context, id: String?): Org? = orgs(ctx).find { it.id == id }

    fun setCurrent(ctx: Context, id: String) {
        prefs(ctx).edit().putString("current", id).apply()
    }

    /** These operate on the current org. */
    fun token(ctx: Context): String = current(ctx)?.takeIf { it.active }?.token ?: ""
    fun api(ctx: Context): String = current(ctx)?.api ?: "https://app.relay-service.example/api"
    fun paired(ctx: Context): Boolean = orgs(ctx).any { it.active }

    /** Add or update a pairing; keyed by (api, device). Returns the org. */
    fun savePairing(ctx: Context, api: String, token: String, deviceId: Long, name: String = ""): Org = synchronized(lock) {
        // orgs() takes the same lock again; JVM monitors are reentrant, so this does not block.
        val list = orgs(ctx).toMutableList()
        val i = list.indexOfFirst { it.api == api && it.device == deviceId }
        val id = if (i >= 0) list[i].id
            else "o" + ((list.mapNotNull { it.id.drop(1).toIntOrNull() }.maxOrNull() ?: 0) + 1)
        val org = Org(id, api, token, deviceId, name)
        if (i < 0) {
            // A previously unpaired org from the same server (and the same org name, when
            // given) is re-adopted; the device id is not part of this match.
            val dead = list.indexOfFirst {
                !it.active && it.api == api && (name.isEmpty() || it.name == name)
            }
            // The re-adopted entry keeps its old id, so settings stored under key() for that id
            // stay attached to it.
            if (dead >= 0) list[dead] = org.copy(id = list[dead].id) else list.add(org)
        }
        else list[i] = org
        saveOrgs(ctx, list)
        // The org just written carries this token, so first() always finds a match.
        val saved = list.first { it.token == token }
        setCurrent(ctx, saved.id)
        saved
    }

    /** Mark an org locally revoked, clearing its token and storing the reason. */
    fun markRevoked(ctx: Context, id: String, reason: String) = synchronized(lock) {
        // The entry stays in the list under its id, so its per-org keys are kept.
        saveOrgs(ctx, orgs(ctx).map {
            if (it.id == id) it.copy(token = "", reason = reason) else it
        })
    }

    fun remove(ctx: Context, id: String) = synchronized(lock) {
        saveOrgs(ctx, orgs(ctx).filter { it.id != id })
        // When no org remains, the stored id is left unchanged; current() then returns null.
        if (prefs(ctx).getString("current", "") == id)
            orgs(ctx).firstOrNull()?.let { setCurrent(ctx, it.id) }
    }

    /**
     * Returns null when there is no current org.
     */
    fun forget(ctx: Context): Unit? = current(ctx)?.let { remove(ctx, it.id) }

    /** Per-org preferences are namespaced by org id; global when the org is null. */
    fun key(o: Org?, name: String): String = if (o != null) "$name@${o.id}" else name

    /**
     * Defaults are 45 seconds and 150 messages.
     */
    fun intervalS(ctx: Context, o: Org? = current(ctx)): Int = prefs(ctx).getInt(key(o, "interval_s"), 45)
    fun dailyLimit(ctx: Context, o: Org? = current(ctx)): Int = prefs(ctx).getInt(key(o, "daily_limit"), 150)

    /**
     * The default org is resolved at call time, not when the function is declared.
     */
    fun saveLimits(ctx: Context, intervalS: Int, dailyLimit: Int, o: Org? = current(ctx)) =
        prefs(ctx).edit()
            .putInt(key(o, "interval_s"), intervalS)
            .putInt(key(o, "daily_limit"), dailyLimit).apply()

    // Device-wide, not per org.
    fun lastSentAt(ctx: Context): Long = prefs(ctx).getLong("last_sent_at", 0)
    /**
     * Stores wall-clock milliseconds.
     */
    fun markSent(ctx: Context) = prefs(ctx).edit().putLong("last_sent_at", System.currentTimeMillis()).apply()

    // Link state is kept per org.
    fun online(ctx: Context, o: Org? = current(ctx)): Boolean = prefs(ctx).getBoolean(key(o, "online"), false)

    fun setOnline(ctx: Context, on: Boolean, o: Org? = current(ctx)) =
        prefs(ctx).edit().putBoolean(key(o, "online"), on).apply()

    /** True if any active org holds a live link. */
    fun anyOnline(ctx: Context): Boolean = orgs(ctx).any { it.active && online(ctx, it) }

    /** Chosen SIM slot, or -1 when unset. Device-wide. */
    fun simSlot(ctx: Context): Int = prefs(ctx).getInt("sim_slot", -1)
    fun setSimSlot(ctx: Context, slot: Int) = prefs(ctx).edit().putInt("sim_slot", slot).apply()

    // ---- Flat-key accessors. Per-org keys go through key(); device-global
    // ones carry no suffix.
    fun str(ctx: Context, key: String, def: String = ""): String =
        prefs(ctx).getString(key, def) ?: def
    /**
     * A null value is stored as an empty string, so str() later returns "" rather than its
     * default.
     */
    fun putStr(ctx: Context, key: String, value: String?) =
        prefs(ctx).edit().putString(key, value ?: "").apply()
    fun flag(ctx: Context, key: String, def: Boolean = false): Boolean =
        prefs(ctx).getBoolean(key, def)
    fun putFlag(ctx: Context, key: String, value: Boolean) =
        prefs(ctx).edit().putBoolean(key, value).apply()
    fun long(ctx: Context, key: String): Long = prefs(ctx).getLong(key, 0)
    fun putLong(ctx: Context, key: String, value: Long) =
        prefs(ctx).edit().putLong(key, value).apply()

    /** Per-organization values (namespaced by org id, like intervalS). */
    fun ostr(ctx: Context, o: Org?, name: String, def: String = ""): String =
        str(ctx, key(o, name), def)
    fun putOstr(ctx: Context, o: Org?, name: String, value: String?) =
        putStr(ctx, key(o, name), value)

    /** Send-pause deadline ("paused_until"), empty when not set. */
    fun pausedUntil(ctx: Context, o: Org? = current(ctx)): String = ostr(ctx, o, "paused_until")
    fun latest(ctx: Context): String = str(ctx, "latest_version")

    /** Inbound relay mode; "clients" by default. */
    fun inboundMode(ctx: Context, o: Org? = current(ctx)): String = ostr(ctx, o, "inbound_mode", "clients")
    fun filterOn(ctx: Context): Boolean = flag(ctx, "filter_on", true)
    /** Comma-separated allow-list hashes for the org; empty entries are dropped. */
    fun allowHashes(ctx: Context, o: Org? = current(ctx)): Set<String> =
        ostr(ctx, o, "allow_hashes").split(',').filter { it.isNotEmpty() }.toSet()

    /** Assistant replies toggle, off by default. */
    fun assist(ctx: Context, o: Org? = current(ctx)): Boolean = flag(ctx, key(o, "assist"), false)

    /** Quick replies as (title, body) pairs; blank bodies are dropped. */
    fun quickReplies(ctx: Context, o: Org?): List<Pair<String, String>> {
        // Malformed JSON yields an empty list.
        val raw = runCatching { JSONArray(ostr(ctx, o, "quick", "[]")) }.getOrNull() ?: JSONArray()
        return List(raw.length()) { raw.getJSONObject(it).let { jo ->
            jo.optString("title") to jo.optString("body")
        } }.filter { it.second.isNotBlank() }
    }
}
