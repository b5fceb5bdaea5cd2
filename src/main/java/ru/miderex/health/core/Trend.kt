package ru.miderex.health.core

/** Trend direction of a metric value. */
sealed class Trend { object Same : Trend(); object NotEnough : Trend()
    /**
     * Only Up and Down carry a value; Same and NotEnough are singletons.
     */
    data class Up(val d: Double) : Trend(); data class Down(val d: Double) : Trend() }
