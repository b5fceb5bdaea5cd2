/*
 * A versioned consent list; version and sha256 are copied into FormPolicy.submitBody.
 */
package ru.miderex.health.core

data class ConsentSet(val version: String, val sha256: String, val items: List<ConsentItem>)
