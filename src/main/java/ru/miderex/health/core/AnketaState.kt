/*
 * Five AnketaState values, carried as the state of a FormResponse.
 */
package ru.miderex.health.core

enum class AnketaState { FILLED, EMPTY, DECLINED, REVOKED, UNKNOWN }
