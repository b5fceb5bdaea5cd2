/*
 * Reasons FormPolicy.block gives for refusing, tested in this same order.
 */
package ru.miderex.health.core

enum class FormBlock { NEED_CALL, TEXT_TOO_LONG, NEED_CONSENTS, NEED_PEP }
