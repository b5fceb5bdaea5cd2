/*
 * Pairs the current AnketaState with the schema and the pepFresh flag that FormPolicy checks.
 */
package ru.miderex.health.core

data class FormResponse(val state: AnketaState, val schema: FormSchema, val pepFresh: Boolean)
