/*
 * Bundles three independent boolean flags into one value-compared data class.
 */
package ru.miderex.health.core

data class Capabilities(val anketa: Boolean, val metrics: Boolean, val postureView: Boolean)
