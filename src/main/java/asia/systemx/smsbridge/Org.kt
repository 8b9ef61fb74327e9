package asia.systemx.smsbridge

import org.json.JSONObject

/** A paired organization. An empty token means the pairing was revoked; reason says why. */
data class Org(
    val id: String,
    val api: String,
    val token: String,
    val device: Long,
    val name: String,
    val reason: String = ""
) {
    val active: Boolean get() = token.isNotEmpty()

    /** Revocation reason of a non-active org; empty while active. */
    val revoked: String get() = if (active) "" else reason

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("api", api).put("token", token)
        .put("device", device).put("name", name).put("reason", reason)

    companion object {
        fun of(j: JSONObject): Org = Org(
            j.optString("id", ""), j.optString("api", ""), j.optString("token", ""),
            j.optLong("device", 0), j.optString("name", ""), j.optString("reason", "")
        )
    }
}
