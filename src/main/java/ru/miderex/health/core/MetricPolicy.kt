/*
 * Checks a manually entered metric and builds its JSON request body. Each failed check throws
 * Invalid, whose reason names the rejected field: kind, value or date.
 */
package ru.miderex.health.core

import java.time.LocalDate
import java.time.format.DateTimeParseException

import org.json.JSONObject

/** Проверка ручной метрики: допустимые kind берутся из списка manual, метрики post_ вручную не вводятся. */
object MetricPolicy {
    class Invalid(val reason: String) : Exception(reason)

    @Throws(Invalid::class)
    fun body(kind: String, value: Double, date: String?, manual: List<KindInfo>): JSONObject {
        /**
         * The kind must be listed in manual and must not start with post_.
         */
        if (manual.none { it.kind == kind } || kind.startsWith("post_")) throw Invalid("kind")
        /**
         * The value must be finite and in (0, 100000], so 0 fails and 100000.0 passes.
         */
        if (value.isInfinite() || value.isNaN() || value <= 0 || value > 100000.0) throw Invalid("value")
        val b = JSONObject().put("kind", kind).put("value", value)
        if (date != null) {
            if (!date.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) throw Invalid("date")
            // The regex checks only the shape; the parse also rejects impossible dates such as
            // 2023-02-30.
            try { LocalDate.parse(date) } catch (e: DateTimeParseException) { throw Invalid("date") }
            b.put("measured_at", date)
        }
        return b
    }
}
