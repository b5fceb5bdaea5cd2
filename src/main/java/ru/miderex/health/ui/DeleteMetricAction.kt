/*
 * Callable that passes its stored, possibly null id to vm.deleteMetric.
 */
package ru.miderex.health.ui

internal class DeleteMetricAction(
    private val vm: HealthViewModel,
    private val id: Int?,
) : () -> Unit {
    override fun invoke() = vm.deleteMetric(id)
}
