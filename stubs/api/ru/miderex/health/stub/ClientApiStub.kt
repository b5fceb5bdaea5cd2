// Stand-in for the client API (Paths.ORIGIN), which can't be had here: a small HTTP server on 127.0.0.1
// serving every route that HealthApi calls, with state per client (the __Host-af_client cookie).
// What the trainer entered, the consent set and the PEP agreement come from client-api.json beside it.
package ru.miderex.health.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import ru.miderex.health.core.Paths.PREFIX

class ClientApiStub(port: Int = 0, private val dir: File = File("stubs/api")) : AutoCloseable {
    private val data = JSONObject(File(dir, "client-api.json").readText())
    private val consentSet = data.getJSONObject("consent_set").let { JSONObject(it.toString()).put("sha256", sha256(it.getJSONArray("items").toString())) }
    private val pep = data.getJSONObject("pep_agreement").let { JSONObject(it.toString()).put("sha256", sha256(it.getString("text"))) }
    /** Exchanges are handled one at a time, on the server's own thread (no executor is set). */
    private val clients = mutableMapOf<String, Client>()
    private var nextId = 1
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Where the app should point (the miderex.api.origin property). */
    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    private class Metric(val id: Int, val kind: String, val unit: String?, val value: Double, val date: String, val source: String)

    private inner class Client(over: JSONObject?) {
        var state = "empty"
        val pepFresh = over?.optBoolean("pep_fresh", true) ?: true
        val metrics = data.getJSONArray("metrics").objs().map {
            Metric(nextId++, it.getString("kind"), it.optString("unit"), it.getDouble("value"), it.getString("date"), it.getString("source"))
        }.toMutableList()
        var posture: JSONObject? = data.getJSONObject("posture").let { p ->
            JSONObject(p.toString()).put("shots", JSONArray(p.getJSONArray("shots").objs().map { JSONObject(it.toString()).put("id", nextId++) }))
        }
    }

    init {
        server.createContext(PREFIX) { ex ->
            try {
                route(ex)
            } catch (e: Exception) {
                reply(ex, 400, JSONObject().put("error", "bad_request"))
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val id = ex.requestHeaders.getFirst("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter("=")
            ?: return reply(ex, 401, JSONObject().put("error", "not_signed_in"))
        val c = clients.getOrPut(id) { Client(data.getJSONObject("clients").optJSONObject(id)) }
        val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else JSONObject()
        val ok = JSONObject().put("ok", true)
        when (ex.requestMethod + " " + ex.requestURI.path.removePrefix("$PREFIX/")) {
            "GET health-native/capabilities" -> reply(ex, 200, JSONObject()
                .put("anketa", JSONObject().put("available", true))
                .put("metrics", JSONObject().put("available", true))
                .put("posture", JSONObject().put("view", true)))
            "GET health-form" -> reply(ex, 200, JSONObject().put("state", c.state).put("pep_fresh", c.pepFresh).put("schema", JSONObject()
                .put("consent_set", consentSet).put("limits", data.getJSONObject("limits")).put("pep_agreement", pep)))
            "POST health-form" -> submit(ex, c, body)
            "POST health-form/withdraw" -> { c.state = "revoked"; reply(ex, 200, ok) }
            "GET health-native/metrics" -> reply(ex, 200, metrics(c))
            "POST health-native/metrics" -> {
                val kind = body.getString("kind")
                val unit = data.getJSONArray("manual_kinds").objs().firstOrNull { it.getString("kind") == kind }
                    ?: return reply(ex, 200, JSONObject().put("ok", false).put("error", "trainer_only"))
                val m = Metric(nextId++, kind, unit.optString("unit"), body.getDouble("value"),
                    body.optString("measured_at").ifEmpty { LocalDate.now().toString() }, "client")
                c.metrics += m
                reply(ex, 200, ok.put("id", m.id))
            }
            "POST health-native/metrics/delete" -> {
                val own = c.metrics.removeIf { it.id == body.getInt("metric_id") && it.source == "client" }
                reply(ex, 200, if (own) ok else JSONObject().put("ok", false).put("error", "trainer_only"))
            }
            "GET health-native/posture" -> reply(ex, 200, c.posture ?: JSONObject().put("shots", JSONArray()).put("pending", false))
            "POST health-native/posture/file" -> {
                val shot = c.posture?.getJSONArray("shots")?.objs()?.firstOrNull { it.getInt("id") == body.getInt("file_id") }
                    ?: return reply(ex, 404, JSONObject().put("error", "not_found"))
                reply(ex, 200, File(dir, shot.getString("file")).readBytes(), "image/png")
            }
            "POST health-native/posture/revoke" -> { c.posture = null; reply(ex, 200, ok) }
            else -> reply(ex, 404, JSONObject().put("error", "not_found"))
        }
    }

    /** A decline, or a submit that signs the current consent set and PEP agreement. */
    private fun submit(ex: HttpExchange, c: Client, body: JSONObject) {
        if (!c.pepFresh) return reply(ex, 409, JSONObject().put("error", "pep_reauth"))
        val error = when {
            body.getBoolean("declined") -> null
            !signs(body.optJSONObject("consents"), consentSet) -> "consent_version_mismatch"
            !signs(body.optJSONObject("pep"), pep) -> "pep_version_mismatch"
            consentSet.getJSONArray("items").objs().any { it.getBoolean("required") && !body.getJSONObject("consents").optBoolean(it.getString("key")) } -> "consents_required"
            else -> null
        }
        if (error == null) c.state = if (body.getBoolean("declined")) "declined" else "filled"
        reply(ex, 200, JSONObject().put("ok", error == null).put("error", error ?: JSONObject.NULL))
    }

    private fun signs(got: JSONObject?, want: JSONObject) =
        got != null && got.optString("version") == want.getString("version") && got.optString("sha256") == want.getString("sha256")

    /** Series by kind in date order, and the latest entry of each kind. */
    private fun metrics(c: Client): JSONObject {
        val byKind = c.metrics.sortedBy { it.date }.groupBy { it.kind }
        val latest = JSONObject()
        val series = JSONObject()
        byKind.forEach { (kind, list) ->
            val l = list.last()
            latest.put(kind, JSONObject().put("value", l.value).put("unit", l.unit).put("date", l.date).put("source", l.source))
            series.put(kind, JSONArray(list.map { JSONObject().put("date", it.date).put("value", it.value).put("id", it.id) }))
        }
        return JSONObject().put("metrics", JSONObject().put("latest", latest).put("series_by_kind", series))
            .put("manual_kinds", data.getJSONArray("manual_kinds"))
    }

    private fun reply(ex: HttpExchange, status: Int, j: JSONObject) = reply(ex, status, j.toString().toByteArray(), "application/json")

    private fun reply(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun JSONArray.objs(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        const val COOKIE = "__Host-af_client"
    }
}
