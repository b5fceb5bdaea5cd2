// Stand-in for the push SDK's RequestRetryComponent, which can't be had here: runs a request again
// while the subclass's isRetryableError says so, waiting by the back-off between tries.
package com.vk.push.core.retry

import com.vk.push.common.Logger

abstract class RequestRetryComponent(private val backOff: BackOff) {
    abstract val logger: Logger

    abstract fun isRetryableError(exception: Throwable): Boolean

    /** Runs request until it succeeds, its failure is not retryable, or the back-off gives up. */
    fun <T> retry(request: () -> T): T {
        var attempt = 0
        while (true) {
            try {
                return request()
            } catch (e: Exception) {
                val wait = backOff.delayMillis(attempt++)
                if (wait == null || !isRetryableError(e)) throw e
                Thread.sleep(wait)
            }
        }
    }

    /** The wait before retry number attempt (from 0); null ends the retries. */
    fun interface BackOff {
        fun delayMillis(attempt: Int): Long?
    }

    companion object {
        /** Three retries, 200 ms apart and doubling. */
        fun createDefaultBackOffForRequest(): BackOff = BackOff { attempt -> if (attempt < 3) 200L shl attempt else null }
    }
}
