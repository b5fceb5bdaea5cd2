/*
 * Models the request flow's phases; only Sent and Blocked carry text.
 */
package ru.miderex.health.ui

sealed class Phase {
    object NeedCall : Phase()
    object Loading : Phase()
    object Ready : Phase()
    object Sending : Phase()
    class Sent(val text: String) : Phase()
    class Blocked(val text: String) : Phase()
    object Unavailable : Phase()
}
