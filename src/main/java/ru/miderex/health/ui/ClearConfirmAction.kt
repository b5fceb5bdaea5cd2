/*
 * Callable that sets the given Boolean state to false each time it runs.
 */
package ru.miderex.health.ui

import androidx.compose.runtime.MutableState

internal class ClearConfirmAction(
    private val confirmState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmState.value = false
    }
}
