package ru.miderex.health.core

import org.json.JSONException
import org.json.JSONObject

/** The health routes under the client's own path. Responses are classified as:
 *  401 → [HealthError.NotSignedIn]; 403 without an `error` field →
 *  [HealthError.MustChangePassword]; 409 `pep_reauth` → [HealthError.PepReauth];
 *  transport failure / 0 / 5xx → [HealthError.Unavailable]; any other non-2xx →
 *  [HealthError.Server]. A 2xx body carries the result, and an `{ "ok": false }`
 *  body is a typed domain failure. */
class HealthApi(private val transport: HealthTransport) {

    private val basePath = Paths.PREFIX

    /** Perform one request, classifying the status. Returns the 2xx body. */
    private fun call(r: HealthRequest): ByteArray {
        val response = try {
            transport.send(r)
        } catch (e: Exception) {
            // An unreachable / timed-out endpoint is reported as unavailable.
            throw HealthError.Unavailable
        }
        if (response.status in 200..299) return response.body

        val serverError = try {
            // A non-JSON or error-less body yields null here. An unparseable 403 therefore still
            // maps to MustChangePassword, and an empty `error` string counts as absent.
            JSONObject(String(response.body, Charsets.UTF_8)).optString("error").takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
        throw when {
            response.status == 401 -> HealthError.NotSignedIn
            // 403 WITHOUT the `error` field is must-change-password; a 403 that
            // carries an `error` falls through to the generic server-error mapping.
            response.status == 403 && serverError == null -> HealthError.MustChangePassword
            // A 409 carrying any other code falls to Server(code, 409).
            response.status == 409 && serverError == "pep_reauth" -> HealthError.PepReauth
            // This comes after the 401/403/409 checks, so 5xx drops any `error` code and reports
            // Unavailable.
            response.status == 0 || response.status >= 500 -> HealthError.Unavailable
            else -> HealthError.Server(serverError, response.status)
        }
    }

    private fun json(r: HealthRequest): JSONObject {
        return try {
            JSONObject(String(call(r), Charsets.UTF_8))
        } catch (e: HealthError) {
            throw e
        } catch (e: Exception) {
            throw HealthError.Unavailable
        }
    }

    /** A malformed body or a failure while parsing it maps to unavailable. */
    private fun <T> parsed(r: HealthRequest, f: (JSONObject) -> T): T {
        return try {
            val j = json(r)
            rejectRefusal(j)
            f(j)
        } catch (e: HealthError) {
            throw e
        } catch (e: Exception) {
            throw HealthError.Unavailable
        }
    }

    /** A well-formed HTTP 200 that rejects the action in-band is a failure, not
     *  an empty success: an explicit `{ "ok": false }` is mapped to a typed
     *  [HealthError], while a non-boolean `ok` fails closed as unavailable. A body
     *  without `ok` passes. */
    @Throws(HealthError::class)
    private fun rejectRefusal(j: JSONObject) {
        if (!j.has("ok")) return
        // The cast needs a JSON boolean, so `"ok": "true"` or `1` is treated as unavailable rather
        // than success.
        val ok = j.opt("ok") as? Boolean ?: throw HealthError.Unavailable
        // `{ "ok": false }` with no `error` becomes Server(null, 200).
        if (!ok) throw failure(j.optString("error").ifEmpty { null })
    }

    private fun failure(code: String?): HealthError =
        when (code) {
            "pep_reauth" -> HealthError.PepReauth
            "unavailable" -> HealthError.Unavailable
            else -> HealthError.Server(code, 200)
        }

    /** A mutation must answer with a boolean `ok`; anything else is unavailable. */
    private fun mutate(r: HealthRequest) {
        val j = json(r)
        // Unlike rejectRefusal, a missing `ok` is not a pass here. opt returns null, so the cast
        // fails and the call is unavailable.
        val ok = j.opt("ok") as? Boolean ?: throw HealthError.Unavailable
        if (!ok) throw failure(j.optString("error").ifEmpty { null })
    }

    fun capabilities(): Capabilities =
        parsed(HealthRequest(post = false, path = "$basePath/health-native/capabilities"), Parse::capabilities)

    fun form(): FormResponse =
        parsed(HealthRequest(post = false, path = "$basePath/health-form"), Parse::form)

    fun submit(body: JSONObject) {
        mutate(HealthRequest(post = true, path = "$basePath/health-form", body = body))
    }

    fun withdraw() {
        mutate(HealthRequest(post = true, path = "$basePath/health-form/withdraw", body = JSONObject()))
    }

    fun metrics(): MetricsResponse =
        parsed(HealthRequest(post = false, path = "$basePath/health-native/metrics"), Parse::metrics)

    fun addMetric(body: JSONObject) {
        mutate(HealthRequest(post = true, path = "$basePath/health-native/metrics", body = body))
    }

    /** Record delete keyed by id; the id rides in the body, not the URL. */
    fun deleteMetric(id: Int) {
        mutate(HealthRequest(post = true, path = "$basePath/health-native/metrics/delete", body = JSONObject().put("metric_id", id)))
    }

    fun posture(): PostureResponse =
        parsed(HealthRequest(post = false, path = "$basePath/health-native/posture"), Parse::posture)

    /** Fetch one document's bytes through a POST (the file id rides in the body,
     *  not the URL). Raw bytes, not JSON; transport / status classification
     *  matches every other health route. */
    @Throws(JSONException::class)
    fun postureFile(id: Int): ByteArray =
        call(HealthRequest(post = true, path = "$basePath/health-native/posture/file", body = JSONObject().put("file_id", id)))

    fun postureRevoke() {
        mutate(HealthRequest(post = true, path = "$basePath/health-native/posture/revoke", body = JSONObject()))
    }
}
