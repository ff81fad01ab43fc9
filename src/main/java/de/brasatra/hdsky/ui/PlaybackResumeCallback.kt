/*
 * Forwards a resume request for an item at a given position to the playback manager.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyMediaItem

internal class PlaybackResumeCallback(private val playbackManager: EmbyPlaybackManager) :
    (EmbyMediaItem, Long) -> Unit {
    override fun invoke(item: EmbyMediaItem, position: Long) =
        playbackManager.resume(item, position)
}
