/*
 * One consent entry; FormPolicy.block requires every required key to be checked.
 */
package ru.miderex.health.core

data class ConsentItem(val key: String, val text: String, val required: Boolean)
