package ru.miderex.health.core

/** Why a health operation failed. Only [Unavailable] (an actual transport / 5xx
 *  failure) is a connection problem; [NotSignedIn] and [MustChangePassword] mean
 *  the user needs to act, and [Server] carries the backend's own error code. */
sealed class HealthError : Exception() {
    /** The endpoint could not be reached or was not available. */
    object Unavailable : HealthError()

    /** The mobile session expired or is missing — the user must sign in again. */
    object NotSignedIn : HealthError()

    /** A signed-in account that has not changed its temporary password. */
    object MustChangePassword : HealthError()

    /** The server answered with the `pep_reauth` refusal (HTTP 409 or an in-band
     *  `{ "ok": false }`). */
    object PepReauth : HealthError()

    /** A server-side refusal, with its `error` code when the backend supplied
     *  one. [status] is 200 for an in-band `{ "ok": false }` envelope. */
    class Server(val code: String?, val status: Int) : HealthError()
}
