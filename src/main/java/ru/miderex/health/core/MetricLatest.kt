/*
 * Holds one most recent metric reading; every field may be null.
 */
package ru.miderex.health.core

data class MetricLatest(val value: Double?, val unit: String?, val date: String?, val source: String?)
