/*
 * Holds an audio delay clamped to ±5 s in an AtomicLong shared with its processor, which reads it
 * at its next configure or flush.
 */
package de.brasatra.hdsky.media

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import java.util.concurrent.atomic.AtomicLong

class Media3AudioDelayController(initialDelayMs: Long = 0L) {
    private val delayMs = AtomicLong(initialDelayMs.coerceIn(-5_000L, 5_000L))
    @OptIn(UnstableApi::class)
    internal val processor = Media3AudioDelayProcessor(delayMs)

    fun setDelayMs(value: Long) {
        delayMs.set(value.coerceIn(-5_000L, 5_000L))
    }
}
