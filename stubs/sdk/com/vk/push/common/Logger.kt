// Stand-in for the push SDK's Logger, which can't be had here: only the member that the bundled code calls.
package com.vk.push.common

interface Logger {
    /** A logger for one component, named by tag. */
    fun createLogger(tag: String): Logger
}
