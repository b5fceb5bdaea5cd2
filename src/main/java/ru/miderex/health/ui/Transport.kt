/*
 * Reads at most max bytes in 8 KiB chunks and stops early at end of stream; the stream is left
 * open.
 */
package ru.miderex.health.ui

import java.io.ByteArrayOutputStream
import java.io.InputStream

fun readLimited(s: InputStream, max: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    var total = 0
    while (total < max) {
        val n = s.read(buf, 0, minOf(buf.size, max - total))
        if (n < 0) break
        out.write(buf, 0, n)
        total += n
    }
    return out.toByteArray()
}
