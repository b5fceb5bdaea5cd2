/*
 * Latest readings and series in string-keyed maps, plus the kinds allowed for manual entry.
 */
package ru.miderex.health.core

data class MetricsResponse(
    val latest: Map<String, MetricLatest>,
    val series: Map<String, List<MetricPoint>>,
    val manual: List<KindInfo>,
)
