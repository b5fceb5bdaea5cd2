package ru.miderex.health.ui

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.miderex.health.core.HealthError

// Runs block on the IO dispatcher and hands its result to ok; health errors are mapped, cancellation is passed on, anything else marks the feature unavailable.
internal suspend fun <T> HealthViewModel.runIo(ok: (T) -> Unit, block: () -> T) {
    try {
        val v = withContext(Dispatchers.IO) { block() }
        // Runs on the caller's dispatcher, and anything ok throws is caught below as well.
        ok(v)
    } catch (e: CancellationException) {
        throw e
    } catch (e: HealthError) {
        map(e)
    } catch (e: Exception) {
        phase = Phase.Unavailable
    }
}
