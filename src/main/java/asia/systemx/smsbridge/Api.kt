/*
 * Sends every request to the server's sms-device endpoints through one private call helper, which
 * picks the base address, adds the bearer token, writes the JSON body and turns the reply into a
 * JSONObject or an ApiError. The public methods only assemble bodies and choose path, HTTP method,
 * timeout and whose credentials apply. Methods that pass no org use Store.current at the moment of
 * the call, because the default argument is evaluated on each call.
 */
package asia.systemx.smsbridge

import android.content.Context
import android.os.Build

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

object Api {

    /** HTTPS-запрос к ядру; бросает ApiError при не-2xx. */
    private fun call(ctx: Context, path: String, body: JSONObject?, method: String = "POST",
                     timeoutMs: Int = 35000, apiOverride: String? = null,
                     org: Org? = Store.current(ctx), needAuth: Boolean = true): JSONObject {
        val base = (apiOverride ?: org?.api ?: "https://bridge.example/api").trimEnd('/')
        // A non-https base throws IllegalArgumentException here, not ApiError, so it escapes
        // handlers that catch only ApiError.
        require(base.startsWith("https://")) { "Только защищённое соединение" }
        val conn = (URL("$base/sms-device$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = timeoutMs
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // An absent or empty token sends no Authorization header at all.
            val token = if (needAuth) (org?.token ?: "") else ""
            if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        // Reading responseCode sends the request and waits for the status, bounded by the 15 s
        // connect timeout and the per-call read timeout.
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // errorStream can be null, in which case the body text is empty.
        val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
        // The header is read before disconnect, which releases the connection.
        val bridgeState = conn.getHeaderField("X-Bridge-State") ?: ""
        conn.disconnect()
        if (code !in 200..299) {
            var detail = text
            // A JSON error body yields its "detail" field, and a non-JSON body is kept whole as
            // the message; a 500 whose JSON lacks "detail" becomes "Ошибка 500".
            try { detail = JSONObject(text).optString("detail") } catch (_: Throwable) {}
            throw ApiError(code, detail.ifEmpty { "Ошибка $code" }, bridgeState == "revoked")
        }
        // An empty success body gives an empty object; non-JSON text throws JSONException.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    fun pair(ctx: Context, api: String, code: String, sims: List<Sim>): JSONObject {
        val body = JSONObject()
            .put("code", code)
            .put("name", Build.MODEL ?: "Телефон")
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("inbound", BuildConfig.INBOUND)
        val sArr = JSONArray()
        // Each SIM goes out as slot, label and number; an empty list sends an empty array.
        sims.forEach { sArr.put(JSONObject().put("slot", it.slot).put("label", it.label).put("number", it.number)) }
        body.put("sims", sArr)
        // Pairing sends no token and no organization, so the base is always the given api address.
        return call(ctx, "/pair", body, apiOverride = api, org = null, needAuth = false)
    }

    fun poll(ctx: Context, org: Org, p: PollInfo): JSONObject {
        val body = JSONObject()
            .put("battery", p.battery).put("charging", p.charging)
            .put("app_version", BuildConfig.VERSION_NAME).put("wait", p.wait)
            .put("perm_sms", p.permSms).put("alarm", p.alarm)
            .put("power_save", p.powerSave).put("battery_opt", p.batteryOpt)
            .put("caps", JSONObject().put("calls", p.calls).put("call_log", p.callLog).put("overlay", p.overlay))
            .put("brand", (Build.MANUFACTURER ?: "").take(60)).put("sdk", Build.VERSION.SDK_INT)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("flavor", if (BuildConfig.INBOUND) "full" else "send")
        if (p.simSlot >= 0) body.put("sim_slot", p.simSlot)  // телефон сам сообщает выбранный слот
        return call(ctx, "/poll", body, org = org)
    }

    fun pause(ctx: Context, mode: String): JSONObject =
        call(ctx, "/pause", JSONObject().put("mode", mode), timeoutMs = 15000)

    fun test(ctx: Context, phone: String): JSONObject =
        call(ctx, "/test", JSONObject().put("phone", phone), timeoutMs = 15000)

    fun stats(ctx: Context): JSONObject =
        call(ctx, "/stats", null, method = "GET", timeoutMs = 15000)

    /** Белый список номеров. */
    fun allowList(ctx: Context, org: Org): JSONObject =
        call(ctx, "/allow-list", null, method = "GET", timeoutMs = 20000, org = org)

    /** Быстрые ответы организации. */
    fun quickReplies(ctx: Context, org: Org): JSONObject =
        call(ctx, "/quick-replies", null, method = "GET", timeoutMs = 15000, org = org)

    fun unpair(ctx: Context, org: Org) {
        // The empty object still sends "{}" as the POST body.
        call(ctx, "/unpair", JSONObject(), timeoutMs = 10000, org = org)
    }

    /** Краш-репорт. Авторизация — только если есть организация. */
    fun crash(ctx: Context, org: Org?, report: JSONObject) {
        call(ctx, "/crash", report, timeoutMs = 20000, org = org, needAuth = org != null)
    }

    fun status(ctx: Context, org: Org, id: Long, state: String, leaseNo: Int): JSONObject =
        call(ctx, "/status", JSONObject().put("id", id).put("state", state).put("lease_no", leaseNo),
            timeoutMs = 15000, org = org)

    /**
     * Raw text is cut to 800 characters and the sender to 40 before sending.
     */
    fun ussd(ctx: Context, org: Org, slot: Int, raw: String, source: String, sender: String): JSONObject =
        call(ctx, "/ussd", JSONObject().put("slot", slot).put("raw", raw.take(800))
            .put("source", source).put("sender", sender.take(40)),
            timeoutMs = 15000, org = org)

    /** Включение/выключение шлюза. */
    fun gateway(ctx: Context, org: Org, on: Boolean): JSONObject =
        call(ctx, "/gateway", JSONObject().put("on", on), timeoutMs = 15000, org = org)

    /** Меню действий после звонка. */
    fun afterCall(ctx: Context, org: Org, phone: String): JSONObject =
        call(ctx, "/after-call?phone=${URLEncoder.encode(phone, "UTF-8")}",
            null, method = "GET", timeoutMs = 6000, org = org)

    /** Запрос версии у ядра. */
    fun version(ctx: Context): JSONObject =
        call(ctx, "/version", null, method = "GET", timeoutMs = 15000, needAuth = false)

    /** Карточка контакта по номеру. */
    fun caller(ctx: Context, org: Org, phone: String): JSONObject =
        call(ctx, "/caller?phone=${URLEncoder.encode(phone, "UTF-8")}",
            null, method = "GET", timeoutMs = 4000, org = org)

    /** Пересылает событие на endpoint по его типу; неизвестный тип пропускается. */
    fun send(ctx: Context, org: Org, event: JSONObject) {
        // A missing "t" throws JSONException here, before any request is made.
        val kind = event.getString("t")
        // Copying through toString leaves the caller's event untouched while "t" and "key_local"
        // are stripped from the sent body.
        val body = JSONObject(event.toString()).apply { remove("t"); remove("key_local") }
        val path = when (kind) {
            "health" -> "/health"
            "inbound" -> "/inbound"
            "reply" -> "/reply"
            "call" -> "/call"
            "call_result" -> "/call-result"
            "status" -> "/status"
            else -> return
        }
        // Every known kind uses the same 15 s read timeout and the given organization's token.
        call(ctx, path, body, timeoutMs = 15000, org = org)
    }
}
