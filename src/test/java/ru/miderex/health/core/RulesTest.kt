/*
 * Tests the pure rule objects without network or UI: FormPolicy checks and request bodies,
 * MetricPolicy validation, TrendPolicy comparison and wording, BridgeMessage parsing and
 * Paths.url. The shared schema has one required and one optional consent, a text limit of 8 and a
 * doctor limit of 3, and a PEP agreement. ready passes every check and is varied with copy to fail
 * one check at a time.
 */
package ru.miderex.health.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest {
    private val schema = FormSchema(
        ConsentSet("v2", "abc", listOf(ConsentItem("health", "Здоровье", true), ConsentItem("news", "Новости", false))),
        FormLimits(text = 8, doctor = 3),
        PepAgreement("1", "def", "Подпись"),
    )
    /**
     * contra has spaces around it that the body trims; checked holds "extra", a key not in the
     * schema, which does not block sending.
     */
    private val ready = FormDraft(contra = "  боль ", doctor = "ok", checked = setOf("health", "extra"), pepAccepted = true)

    @Test
    fun formBlockReportsTheFirstFailingCheckInOrder() {
        // worst fails every check: stale PEP, 9 characters against a limit of 8, no consents and
        // no PEP tick.
        val worst = FormDraft(contra = "123456789")
        assertEquals(FormBlock.NEED_CALL, FormPolicy.block(worst, schema, pepFresh = false))
        assertEquals(FormBlock.TEXT_TOO_LONG, FormPolicy.block(worst, schema, true))
        assertEquals(FormBlock.TEXT_TOO_LONG, FormPolicy.block(ready.copy(doctor = "1234"), schema, true))
        // Exactly 8 characters passes the length check, so the limit is inclusive and the consents
        // check comes next.
        assertEquals(FormBlock.NEED_CONSENTS, FormPolicy.block(FormDraft(contra = "12345678"), schema, true))
        assertEquals(FormBlock.NEED_PEP, FormPolicy.block(ready.copy(pepAccepted = false), schema, true))
        // When the schema has no PEP agreement, an unticked PEP does not block.
        assertNull(FormPolicy.block(ready.copy(pepAccepted = false), schema.copy(pep = null), true))
        assertNull(FormPolicy.block(ready, schema, true))
        // A decline needs only a fresh PEP.
        assertEquals(FormBlock.NEED_CALL, FormPolicy.declineBlock(false))
        assertNull(FormPolicy.declineBlock(true))
    }

    @Test
    fun submitBodyAnswersEveryConsentAndSignsTheSchemaVersions() {
        val b = FormPolicy.submitBody(ready, schema)
        assertEquals(false, b.getBoolean("declined"))
        assertEquals("боль", b.getString("contra_text"))
        val c = b.getJSONObject("consents")
        // One key for each schema item plus version and sha256: "extra" is dropped and the
        // unticked optional item is answered false.
        assertEquals(setOf("health", "news", "version", "sha256"), c.keys().asSequence().toSet())
        assertEquals(listOf(true, false, "v2", "abc"), listOf(c.get("health"), c.get("news"), c.get("version"), c.get("sha256")))
        assertEquals("def", b.getJSONObject("pep").getString("sha256"))
        assertFalse(FormPolicy.submitBody(ready, schema.copy(pep = null)).has("pep"))
        assertEquals(true, FormPolicy.declineBody().getBoolean("declined"))
    }

    @Test
    fun metricBodyChecksKindValueAndDate() {
        val manual = listOf(KindInfo("weight", "кг"), KindInfo("post_squat", null))
        fun reason(kind: String, value: Double, date: String?) =
            assertThrows(MetricPolicy.Invalid::class.java) { MetricPolicy.body(kind, value, date, manual) }.reason
        // "waist" is not a manual kind; "post_squat" is in the list but has a null unit and still
        // fails as "kind".
        assertEquals("kind", reason("waist", 80.0, null))
        assertEquals("kind", reason("post_squat", 1.0, null))
        // The value must be finite, above zero and at most 100000; 100000.0 passes below while
        // 100000.1 fails.
        listOf(0.0, -5.0, Double.NaN, Double.POSITIVE_INFINITY, 100000.1).forEach { assertEquals("value", reason("weight", it, null)) }
        // The date needs a zero-padded month, a real month and a day that exists in that month.
        listOf("2026-1-05", "2026-13-01", "2026-02-30").forEach { assertEquals("date", reason("weight", 70.0, it)) }
        assertEquals("2026-02-28", MetricPolicy.body("weight", 100000.0, "2026-02-28", manual).getString("measured_at"))
        assertFalse(MetricPolicy.body("weight", 70.0, null, manual).has("measured_at"))
    }

    @Test
    fun trendComparesTheLastTwoByDateAndDescribesWithAComma() {
        fun p(date: String, v: Double) = MetricPoint(date, v, null)
        assertEquals(Trend.NotEnough, TrendPolicy.trend(listOf(p("2026-01-01", 70.0))))
        // Points come in newest first; they are sorted by date, so the newer 72.4 minus the older
        // 72.0 gives Up by 0.4.
        assertEquals(0.4, (TrendPolicy.trend(listOf(p("2026-02-01", 72.4), p("2026-01-01", 72.0))) as Trend.Up).d, 1e-9)
        // A change of 0.04 counts as Same.
        assertEquals(Trend.Same, TrendPolicy.trend(listOf(p("2026-01-01", 72.0), p("2026-01-02", 72.04))))
        // Equal dates keep their input order: the later entry is the newer one.
        assertEquals(1.0, (TrendPolicy.trend(listOf(p("2026-01-01", 73.0), p("2026-01-01", 72.0))) as Trend.Down).d, 1e-9)
        // 0.44 is rounded to one decimal and written with a comma, then the unit and the since
        // date follow when given.
        assertEquals("Выше на 0,4 кг с 2026-01-01.", TrendPolicy.describe(Trend.Up(0.44), "кг", "2026-01-01"))
        // 1.46 rounds to 1,5; with no unit and no date only the number remains.
        assertEquals("Ниже на 1,5.", TrendPolicy.describe(Trend.Down(1.46), null, null))
        assertEquals("Без изменений.", TrendPolicy.describe(Trend.Same, "кг", null))
    }

    @Test
    fun bridgeMessageAcceptsOnlyTheExactOpenMessage() {
        // Spaces around keys and colons are allowed.
        assertEquals("posture", BridgeMessage.screen("""{ "action" : "open", "screen" : "posture" }"""))
        assertNull(BridgeMessage.screen("""{"screen":"form","action":"open"}"""))
        // A screen name outside the known set is refused.
        assertNull(BridgeMessage.screen("""{"action":"open","screen":"billing"}"""))
        // An extra key refuses the whole message.
        assertNull(BridgeMessage.screen("""{"action":"open","screen":"form","x":1}"""))
        assertNull(BridgeMessage.screen(null))
    }

    @Test
    fun urlAcceptsOnlyClientPaths() {
        // Only paths below the client's own prefix become full URLs; the bare prefix, a sibling,
        // dot segments, a query and a fragment give null.
        assertEquals(Paths.ORIGIN + "/api/v1/client/me/health-form", Paths.url("/api/v1/client/me/health-form"))
        listOf("/api/v1/client/me", "/api/v1/client/other", "/api/v1/client/me/../admin", "/api/v1/client/me/a?x=1", "/api/v1/client/me/a#b")
            .forEach { assertNull(it, Paths.url(it)) }
    }
}
