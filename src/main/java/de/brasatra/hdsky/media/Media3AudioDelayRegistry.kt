/*
 * Lets callers that hold only an ExoPlayer reach its delay controller; weak keys drop entries for
 * collected players, and setDelay on an unregistered player does nothing.
 */
package de.brasatra.hdsky.media

import androidx.media3.exoplayer.ExoPlayer
import java.util.Collections
import java.util.WeakHashMap

object Media3AudioDelayRegistry {
    private val controllers =
        Collections.synchronizedMap(WeakHashMap<ExoPlayer, Media3AudioDelayController>())

    fun register(player: ExoPlayer, controller: Media3AudioDelayController) {
        controllers[player] = controller
    }

    fun setDelay(player: ExoPlayer, delayMs: Long) {
        controllers[player]?.setDelayMs(delayMs)
    }
}
