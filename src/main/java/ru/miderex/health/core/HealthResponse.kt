package ru.miderex.health.core

/** Raw response the health transport returns. */
class HealthResponse(val status: Int, val body: ByteArray)
