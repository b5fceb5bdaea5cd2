/*
 * Maximum lengths FormPolicy.block allows for the contra and doctor texts.
 */
package ru.miderex.health.core

data class FormLimits(val text: Int, val doctor: Int)
