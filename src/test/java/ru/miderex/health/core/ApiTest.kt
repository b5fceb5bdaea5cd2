/*
 * Tests how HealthApi turns HTTP status and body into a HealthError, and how Parse reads form,
 * capabilities, metrics and posture JSON. A fake HealthTransport gives the same status and body
 * for every request. failure makes one call (withdraw by default, a mutation) and returns the
 * error thrown. readLimited is checked at the end.
 */
package ru.miderex.health.core

import java.io.ByteArrayInputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.miderex.health.ui.readLimited

class ApiTest {
    /**
     * Every request to this api gets the same status and body, whatever the route.
     */
    private fun api(status: Int, body: String) = HealthApi(object : HealthTransport {
        override fun send(r: HealthRequest) = HealthResponse(status, body.toByteArray())
    })

    private fun failure(status: Int, body: String, call: HealthApi.() -> Unit = { withdraw() }) =
        assertThrows(HealthError::class.java) { api(status, body).call() }

    @Test
    fun statusIsClassified() {
        assertSame(HealthError.NotSignedIn, failure(401, """{"error":"x"}"""))
        // A 403 whose body is not JSON is MustChangePassword, while the next line's 403 with an
        // error code is a Server error, so the body decides between them.
        assertSame(HealthError.MustChangePassword, failure(403, "not json"))
        assertEquals(403, (failure(403, """{"error":"no_card"}""") as HealthError.Server).status)
        assertSame(HealthError.PepReauth, failure(409, """{"error":"pep_reauth"}"""))
        assertEquals("other", (failure(409, """{"error":"other"}""") as HealthError.Server).code)
        // 503 is Unavailable even when the body names an error code; status 0 is Unavailable too.
        assertSame(HealthError.Unavailable, failure(503, """{"error":"no_card"}"""))
        assertSame(HealthError.Unavailable, failure(0, ""))
        // An empty error string gives a null code, not "".
        assertNull((failure(404, """{"error":""}""") as HealthError.Server).code)
        // A transport that throws IOException surfaces as Unavailable.
        val down = HealthApi(object : HealthTransport {
            override fun send(r: HealthRequest): HealthResponse = throw IOException("refused")
        })
        assertSame(HealthError.Unavailable, assertThrows(HealthError::class.java) { down.metrics() })
    }

    @Test
    fun okFieldIsClassified() {
        // A mutation needs a boolean ok; a read passes without one.
        assertSame(HealthError.Unavailable, failure(200, "{}"))
        // ok must be a JSON boolean; the string "true" counts as a malformed reply.
        assertSame(HealthError.Unavailable, failure(200, """{"ok":"true"}"""))
        assertSame(HealthError.PepReauth, failure(200, """{"ok":false,"error":"pep_reauth"}"""))
        assertEquals(200, (failure(200, """{"ok":false}""") as HealthError.Server).status)
        // posture is a read, yet an explicit ok false with error "unavailable" still maps to
        // Unavailable.
        assertSame(HealthError.Unavailable, failure(200, """{"ok":false,"error":"unavailable"}""") { posture() })
        assertSame(HealthError.Unavailable, failure(200, "[]") { capabilities() })
        // metrics {} has no available flag and reads as false, so a missing flag means no access.
        assertEquals(Capabilities(true, false, true),
            api(200, """{"anketa":{"available":true},"metrics":{},"posture":{"view":true}}""").capabilities())
        api(200, """{"ok":true}""").withdraw()
    }

    /**
     * top goes into the response before schema; schema text goes inside schema after the single
     * consent item.
     */
    private fun form(schema: String, top: String = "") =
        Parse.form(JSONObject("""{$top "schema":{"consent_set":{"version":"1","sha256":"s","items":[{"key":"a","text":"A"}]}$schema}}"""))

    @Test
    fun formParsingCapsLimitsAndFillsDefaults() {
        // Defaults are 2000 and 4000, and a sent limit is capped by them: text 1500 stays, doctor
        // 9000 becomes 4000, text 5000 becomes 2000, doctor 100 stays.
        assertEquals(FormLimits(2000, 4000), form("").schema.limits)
        assertEquals(FormLimits(1500, 4000), form(""","limits":{"text":1500,"doctor":9000}""").schema.limits)
        assertEquals(FormLimits(2000, 100), form(""","limits":{"text":5000,"doctor":100}""").schema.limits)
        val f = form("", """"state":"archived",""")
        // An unknown state gives UNKNOWN; a consent item without required counts as required;
        // pep_fresh defaults to false; no pep_agreement gives null.
        assertEquals(listOf(AnketaState.UNKNOWN, true, false, null), listOf(f.state, f.schema.consentSet.items[0].required, f.pepFresh, f.schema.pep))
        assertEquals("t", form(""","pep_agreement":{"version":"1","sha256":"p","text":"t"}""", """"pep_fresh":true,""").schema.pep?.text)
        // A PEP agreement without text is rejected rather than shown empty.
        assertThrows(JSONException::class.java) { form(""","pep_agreement":{"version":"1","sha256":"p"}""") }
        assertThrows(JSONException::class.java) { Parse.form(JSONObject("""{"state":"empty"}""")) }
        // capabilities without a posture object throws.
        assertThrows(JSONException::class.java) { Parse.capabilities(JSONObject("""{"anketa":{},"metrics":{}}""")) }
    }

    @Test
    fun metricsAndPostureParsing() {
        // A null latest value is kept; the series element 5 is not an object and is dropped, so
        // only two points remain.
        val m = Parse.metrics(JSONObject("""{"metrics":{"latest":{"w":{"value":null,"unit":"кг"}},
            "series_by_kind":{"w":[{"date":"2026-01-01","value":70,"id":null},5,{"date":"2026-02-01","value":71,"id":7}]}},
            "manual_kinds":[{"kind":"w","unit":null}]}"""))
        assertEquals(MetricLatest(null, "кг", null, null), m.latest["w"])
        assertEquals(listOf(null, 7), m.series["w"]!!.map { it.id })
        assertEquals(listOf(KindInfo("w", null)), m.manual)
        // A manual kind without a unit key is dropped, while one with an explicit null unit is
        // kept.
        assertEquals(emptyList<KindInfo>(), Parse.metrics(JSONObject("""{"metrics":{"manual_kinds":[{"kind":"x"}]}}""")).manual)
        // complete that is not a boolean reads as false; a shot with only an id gets "" for its
        // second field.
        val p = Parse.posture(JSONObject("""{"shots":[{"id":3}],"complete":"yes"}"""))
        assertEquals(listOf(PostureShot(3, "")), p.shots)
        assertEquals(listOf(false, null, null), listOf(p.complete, p.pending, p.headline))
        assertThrows(JSONException::class.java) { Parse.posture(JSONObject("""{"other":1}""")) }
    }

    @Test
    fun readLimitedStopsAtMax() {
        // A stream longer than max is cut at max; a shorter one comes back whole.
        assertEquals(10, readLimited(ByteArrayInputStream(ByteArray(20_000)), 10).size)
        assertEquals(20_000, readLimited(ByteArrayInputStream(ByteArray(20_000)), 30_000).size)
    }
}
