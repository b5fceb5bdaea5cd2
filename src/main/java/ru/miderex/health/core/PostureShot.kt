/*
 * One posture shot: an integer id plus its view name.
 */
package ru.miderex.health.core

data class PostureShot(val id: Int, val view: String)
