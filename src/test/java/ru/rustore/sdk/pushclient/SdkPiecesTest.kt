/*
 * Checks two parts of the bundled push client SDK: the fixed identity values its tracer manifest
 * reports, and which failures PushTokenRequestRetryComponent retries when fetching a token.
 */
package ru.rustore.sdk.pushclient

import com.vk.push.common.Logger
import com.vk.push.core.network.exception.VkpnsRequestException
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.rustore.sdk.pushclient.pushtoken.PushTokenRequestRetryComponent

class SdkPiecesTest {
    @Test
    fun tracerManifestGivesThisSdkIdentity() {
        val m = TracerLibraryManifest()
        assertEquals(
            listOf("YOUR_TRACER_APP_TOKEN", "85d71ad0-b615-11ef-8fcc-fd04850a9543", "ru.rustore.sdk.pushclient", "6.5.1"),
            listOf(m.appToken(), m.buildUuid(), m.namespace(), m.versionName()),
        )
    }

    @Test
    fun pushTokenRequestIsRetriedOnIoErrors429And5xxOnly() {
        val retry = PushTokenRequestRetryComponent(object : Logger {
            // The logger gives back itself for any tag.
            override fun createLogger(tag: String) = this
        })
        // Tries made by a request that fails once with e and then gives a token.
        fun tries(e: Exception): Int {
            // n counts attempts: a retried error makes 2, and then the second attempt's token must
            // be the result; an error passed straight on makes 1.
            var n = 0
            val got = runCatching { retry.retry { if (n++ == 0) throw e; "token" } }
            if (n == 2) assertEquals("token", got.getOrNull())
            return n
        }
        // IOException, 429 and 503 are retried; 404 and an unrelated exception are not.
        assertEquals(listOf(2, 2, 2, 1, 1), listOf(IOException(), VkpnsRequestException(429), VkpnsRequestException(503),
            VkpnsRequestException(404), IllegalStateException()).map(::tries))
    }
}
