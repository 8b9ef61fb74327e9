package asia.systemx.smsbridge

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Release controls read from the manifest:
 *  - per-module kill switch (manifest "modules_off")
 *  - forced-update floor (manifest "min_version")
 *  - SHA-256 integrity check for a downloaded APK
 * The artifact URL and hash are taken for this build's flavor ("full" or "send").
 */
object Release {

    fun apply(ctx: Context, r: JSONObject) {
        val f = if (BuildConfig.INBOUND) "full" else "send"
        val rel = r.optJSONObject("release")
        // Without "release", previously stored values stay unchanged.
        if (rel != null) {
            Store.putStr(ctx, "latest_version", rel.optString("version"))
            // A missing flavor key stores "", which `verified` always rejects.
            Store.putStr(ctx, "latest_sha", rel.optJSONObject("sha256")?.optString(f) ?: "")
            Store.putStr(ctx, "latest_url", rel.optJSONObject("url")?.optString(f) ?: "")
            Store.putStr(ctx, "min_version", rel.optString("min_version"))
            val off = rel.optJSONArray("modules_off")
            val s = if (off == null) "" else (0 until off.length()).joinToString(",") { off.getString(it) }
            Store.putStr(ctx, "modules_off", s)
        }
    }

    /**
     * An empty list splits to a single empty entry, so every non-empty name counts as on.
     */
    fun moduleOn(ctx: Context, name: String): Boolean =
        name !in Store.str(ctx, "modules_off").split(',')

    /** True when this build is older than the published minimum version. */
    fun mustUpdate(ctx: Context): Boolean = mustUpdate(Store.str(ctx, "min_version"), Updater.installed(ctx))

    /** Pure decision: blocked iff a floor is set and [min] is newer than [mine]. */
    fun mustUpdate(min: String, mine: String): Boolean = min.isNotEmpty() && Updater.newer(min, mine)

    fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { ins ->
            val buf = ByteArray(64 * 1024)
            var n: Int
            // `read` returns -1 at end of stream, so the loop stops there; an empty file yields
            // the digest of no input.
            while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // Two lowercase hex digits per byte give 64 characters, matching the length `verified`
        // requires.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** True only when the expected hash is 64 characters long, the file exists, and it matches. */
    fun verified(file: File, expected: String): Boolean =
        expected.length == 64 && file.exists() && sha256(file).equals(expected, ignoreCase = true)
}
