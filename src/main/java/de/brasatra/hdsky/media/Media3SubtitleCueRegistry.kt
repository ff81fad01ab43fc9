/*
 * Holds the latest subtitle cues for each player so other code can read them on demand.
 */
package de.brasatra.hdsky.media

import androidx.annotation.OptIn
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import java.util.Collections
import java.util.WeakHashMap

@OptIn(UnstableApi::class)
object Media3SubtitleCueRegistry {
    /**
     * Weak keys let an entry disappear once its player is garbage collected, even without clear.
     * The synchronized wrapper allows calls from any thread.
     */
    private val cueGroups = Collections.synchronizedMap(WeakHashMap<ExoPlayer, CueGroup>())

    fun update(player: ExoPlayer, cueGroup: CueGroup) {
        cueGroups[player] = cueGroup
    }

    fun clear(player: ExoPlayer) {
        cueGroups.remove(player)
    }

    fun current(player: ExoPlayer): CueGroup? = cueGroups[player]
}
