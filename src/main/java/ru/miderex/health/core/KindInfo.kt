/*
 * Pairs a metric kind code with its optional unit of measure.
 */
package ru.miderex.health.core

data class KindInfo(val kind: String, val unit: String?)
