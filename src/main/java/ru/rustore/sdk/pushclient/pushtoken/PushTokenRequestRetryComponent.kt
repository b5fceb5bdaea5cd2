/*
 * Decides which push token request failures get retried, using the base retry component's default
 * request back-off and a named logger.
 */
package ru.rustore.sdk.pushclient.pushtoken

import com.vk.push.common.Logger
import com.vk.push.core.network.exception.VkpnsRequestException
import com.vk.push.core.retry.RequestRetryComponent
import java.io.IOException

internal class PushTokenRequestRetryComponent(
    logger: Logger
) : RequestRetryComponent(
    backOff = RequestRetryComponent.createDefaultBackOffForRequest()
) {

    override val logger: Logger = logger.createLogger("PushTokenRequestRetryComponent")

    override fun isRetryableError(exception: Throwable): Boolean {
        // I/O failures retry, and an HTTP error retries only for status 429 or 500–599, so 503
        // retries while 404 fails at once.
        return when (exception) {
            is IOException -> true
            is VkpnsRequestException -> exception.httpStatusCode == 429 || exception.httpStatusCode in 500..599
            else -> false
        }
    }
}
