/*
 * Converts decoded client API JSON bodies into the app's response types, one public method per
 * response shape, with no state kept between calls. Required branches are read with get calls,
 * which throw JSONException when absent. Optional branches use opt calls and fall back to empty
 * collections, null or false. The private helpers str, objs and kinds handle null fields and
 * non-object array entries the same way for every parser.
 */
package ru.miderex.health.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Pure parsers of the client API response shapes. Unknown values of known
 * fields fall back to a literal default; a missing REQUIRED branch throws. */
object Parse {

    /**
     * Treats an absent key and an explicit JSON null alike, returning null for both.
     */
    private fun str(o: JSONObject, k: String): String? =
        if (!o.has(k) || o.isNull(k)) null else o.optString(k)

    /**
     * Array entries that are not JSON objects are skipped silently, so a mixed array yields only
     * its object entries.
     */
    private fun JSONArray.objs(): List<JSONObject> =
        (0 until length()).mapNotNull { optJSONObject(it) }

    /** form/get: state + schema.consent_set.items[] + schema.limits{text,doctor}
     *  + schema.pep_agreement{version,sha256,text}. */
    fun form(j: JSONObject): FormResponse {
        val schema = j.getJSONObject("schema")
        val cs = schema.getJSONObject("consent_set")
        val items = cs.getJSONArray("items").objs().map {
            // An item without a required key counts as required; each item must carry key and
            // text, or getString throws.
            ConsentItem(it.getString("key"), it.getString("text"), if (it.has("required")) it.getBoolean("required") else true)
        }
        // Limits and the PEP agreement are optional: a missing limits object gives the caps
        // themselves, and a missing agreement gives a null pep.
        val lim = schema.optJSONObject("limits")
        val pep = schema.optJSONObject("pep_agreement")
        // An unrecognised or missing state maps to UNKNOWN; a server text limit of 5000 becomes
        // 2000, while 1500 stays 1500.
        return FormResponse(
            state = when (str(j, "state")) {
                "empty" -> AnketaState.EMPTY
                "filled" -> AnketaState.FILLED
                "declined" -> AnketaState.DECLINED
                "revoked" -> AnketaState.REVOKED
                else -> AnketaState.UNKNOWN
            },
            schema = FormSchema(
                consentSet = ConsentSet(cs.getString("version"), cs.getString("sha256"), items),
                // server limits are capped at 2000 (text) / 4000 (doctor)
                limits = FormLimits(minOf(lim?.optInt("text", 2000) ?: 2000, 2000),
                    minOf(lim?.optInt("doctor", 4000) ?: 4000, 4000)),
                pep = pep?.let { PepAgreement(it.getString("version"), it.getString("sha256"), it.getString("text")) }
            ),
            pepFresh = j.optBoolean("pep_fresh", false))
    }

    /** capabilities: anketa, metrics and posture branches are all required. */
    fun capabilities(j: JSONObject): Capabilities = Capabilities(
        anketa = j.getJSONObject("anketa").available(),
        metrics = j.getJSONObject("metrics").available(),
        postureView = j.getJSONObject("posture").optBoolean("view", false)
    )

    /**
     * A missing available flag counts as unavailable.
     */
    private fun JSONObject.available(): Boolean = optBoolean("available", false)

    /**
     * A null array yields an empty list; every entry needs a kind, while its unit may be null.
     */
    private fun JSONArray?.kinds(): List<KindInfo> =
        this?.objs()?.map { KindInfo(it.getString("kind"), str(it, "unit")) } ?: emptyList()

    fun metrics(j: JSONObject): MetricsResponse {
        val m = j.getJSONObject("metrics")
        // Each key under latest must map to an object; a JSON null value stays null instead of
        // failing in getDouble.
        val latest = m.optJSONObject("latest")?.let { obj ->
            obj.keys().asSequence().associateWith { k ->
                val l = obj.getJSONObject(k)
                MetricLatest(if (l.isNull("value")) null else l.getDouble("value"), str(l, "unit"), str(l, "date"), str(l, "source"))
            }
        } ?: emptyMap()
        // For example, {"weight":[{"date":"d","value":70.5}]} gives one point with a null id.
        val series = m.optJSONObject("series_by_kind")?.let { obj ->
            obj.keys().asSequence().associateWith { k ->
                obj.getJSONArray(k).objs().map { o ->
                    MetricPoint(o.getString("date"), o.getDouble("value"), if (o.has("id") && !o.isNull("id")) o.getInt("id") else null)
                }
            }
        } ?: emptyMap()
        // manual_kinds is optional; when it is absent, optJSONArray gives null and kinds() turns
        // that into an empty list.
        return MetricsResponse(latest, series, j.optJSONArray("manual_kinds").kinds())
    }

    /** A posture body must carry at least one of these field names;
     *  anything else is treated as an empty envelope and rejected. */
    private val POSTURE_KEYS = listOf("ok", "shots", "headline", "summary_text", "complete", "pending", "measured_at")

    /**
     * For example, {"shots":[]} passes the key check and parses to an empty shot list with null
     * flags, while {} throws.
     */
    fun posture(j: JSONObject): PostureResponse =
        if (POSTURE_KEYS.any { j.has(it) }) buildPosture(j)
        else throw JSONException("empty posture envelope")

    /**
     * The complete and pending flags stay null when absent, so callers can tell unknown from
     * false; each shot needs an integer id.
     */
    private fun buildPosture(j: JSONObject): PostureResponse = PostureResponse(
        shots = j.optJSONArray("shots")?.objs()?.map { PostureShot(it.getInt("id"), it.optString("view")) } ?: emptyList(),
        headline = str(j, "headline"), summary = str(j, "summary_text"),
        complete = if (j.has("complete")) j.optBoolean("complete") else null,
        pending = if (j.has("pending")) j.optBoolean("pending") else null
    )

}
