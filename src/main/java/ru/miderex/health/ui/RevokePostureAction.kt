/*
 * Callable that first clears the confirm flag, then asks the view model to revoke posture.
 */
package ru.miderex.health.ui

import androidx.compose.runtime.MutableState

internal class RevokePostureAction(
    private val vm: HealthViewModel,
    private val confirmState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmState.value = false
        vm.revokePosture()
    }
}
