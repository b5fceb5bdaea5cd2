package ru.miderex.health.core

import org.json.JSONObject

/** An HTTP request the health transport executes. [body] is a JSON object, or
 *  null when the request has none. */
class HealthRequest(val post: Boolean, val path: String, val body: JSONObject? = null)
