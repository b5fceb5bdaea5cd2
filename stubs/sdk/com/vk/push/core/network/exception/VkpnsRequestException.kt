// Stand-in for the push SDK's VkpnsRequestException, which can't be had here: a request that the push
// server answered with a failing HTTP status.
package com.vk.push.core.network.exception

class VkpnsRequestException(val httpStatusCode: Int) : Exception("HTTP $httpStatusCode")
