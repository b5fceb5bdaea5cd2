package ru.miderex.health.core

import java.util.Locale
import kotlin.math.abs

/** Чистое правило тренда: два последних замера, дельта сравнивается НАПРЯМУЮ
 *  с порогом — без процентов, пересчёта единиц и «здорового» диапазона.
 *  Число рендерится с запятой в качестве десятичного разделителя. */
object TrendPolicy {

    /** Тренд по ряду замеров: сортировка по дате (стабильная — равные даты
     *  сохраняют порядок ввода). Сравнение: |дельта| < 0.05 — Same, > 0 —
     *  Up(дельта), иначе Down(|дельта|). */
    fun trend(series: List<MetricPoint>): Trend {
        // Stable sort: among equal dates, the entry given later in the input counts as the newer
        // one.
        val sorted = series.sortedBy { it.date }
        if (sorted.size < 2) return Trend.NotEnough
        // Example: 72.0 then 72.4 gives d ≈ 0.4, so Up(0.4); the reverse order gives Down(0.4).
        val d = sorted.last().value - sorted[sorted.size - 2].value
        return when {
            abs(d) < 0.05 -> Trend.Same
            d > 0 -> Trend.Up(d)
            else -> Trend.Down(-d)
        }
    }

    fun describe(t: Trend, unit: String?, since: String?): String {
        val u = if (unit != null) " $unit" else ""
        val tail = if (since != null) " с $since" else ""
        return when (t) {
            Trend.NotEnough -> "Нужно хотя бы два замера, чтобы сравнить."
            Trend.Same -> "Без изменений$tail."
            is Trend.Up -> "Выше на ${formatOneDecimal(t.d)}$u$tail."
            is Trend.Down -> "Ниже на ${formatOneDecimal(t.d)}$u$tail."
        }
    }

    /** Один знак после запятой, десятичный разделитель — запятая. */
    private fun formatOneDecimal(d: Double): String {
        // Locale.US fixes the dot before it is replaced, so the output is the same on any device
        // locale: 0.4 becomes "0,4".
        return String.format(Locale.US, "%.1f", d).replace('.', ',')
    }
}
