/*
 * Sends one HealthRequest and returns its HealthResponse, or throws IOException.
 */
package ru.miderex.health.core

import java.io.IOException

interface HealthTransport {
    @Throws(IOException::class)
    fun send(r: HealthRequest): HealthResponse
}
