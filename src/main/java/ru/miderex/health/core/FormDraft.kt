/*
 * Editable form input; the defaults give an empty draft with nothing checked.
 */
package ru.miderex.health.core

data class FormDraft(
    val contra: String = "",
    val doctor: String = "",
    val checked: Set<String> = emptySet(),
    val pepAccepted: Boolean = false,
)
