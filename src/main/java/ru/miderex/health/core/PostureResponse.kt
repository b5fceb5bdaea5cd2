package ru.miderex.health.core

/** posture: the shots array plus optional server-authored fields. */
data class PostureResponse(
    val shots: List<PostureShot>,
    /** Server-authored headline/summary; null when the server omits them. */
    val headline: String?, val summary: String?,
    /** complete/pending flags; null when the key is absent from the body. */
    val complete: Boolean?, val pending: Boolean?) {
}
