/*
 * One dated value in a metric series, with an optional id.
 */
package ru.miderex.health.core

data class MetricPoint(val date: String, val value: Double, val id: Int?)
