/*
 * Looks up a player's audio output state by weak key and returns the initial waiting text when the
 * player has no registered state.
 */
package de.brasatra.hdsky.media

import androidx.media3.exoplayer.ExoPlayer
import java.util.Collections
import java.util.WeakHashMap

object Media3AudioOutputRegistry {
    private val states = Collections.synchronizedMap(WeakHashMap<ExoPlayer, Media3AudioOutputState>())

    fun register(player: ExoPlayer, state: Media3AudioOutputState) {
        states[player] = state
    }

    fun description(player: ExoPlayer): String =
        states[player]?.description ?: "自动 · 等待音频输出"
}
