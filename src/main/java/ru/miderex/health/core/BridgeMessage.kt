package ru.miderex.health.core

object BridgeMessage {
    /**
     * Exact key order, no extra fields; any other screen yields null.
     */
    private val RE = Regex("""^\{"action":"open","screen":"(form|measurements|posture)"\}$""")

    // Returns the requested screen name from an "open" message (spaces ignored), or null if it does not match.
    fun screen(raw: String?): String? = RE.matchEntire((raw ?: "").replace(" ", ""))?.groupValues?.get(1)
}
