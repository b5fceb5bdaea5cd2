package ru.miderex.health.core

/** Base host, origin and path prefix of the client API. */
object Paths {
    /**
     * url() requires PREFIX followed by '/', so PREFIX alone maps to null.
     */
    const val PREFIX = "/api/v1/client/me"
    /** The system property miderex.api.origin, read on each call, points the app at another server (a local stand-in). */
    val ORIGIN: String get() = System.getProperty("miderex.api.origin") ?: "https://api.fitness-club.example"
    const val HOST = "api.fitness-club.example"

    /** Absolute https URL for a client API path. Accepts ONLY paths under the
     *  client prefix without "..", query or fragment; everything else -> null. */
    fun url(path: String): String? =
        path.takeIf { it.startsWith("$PREFIX/") && ".." !in it && '?' !in it && '#' !in it }
            ?.let { "$ORIGIN$it" }
}
