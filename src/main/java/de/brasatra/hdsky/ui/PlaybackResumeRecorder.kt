/*
 * Forwards each playback event and its history entry to TvResumeDates.record, and holds that
 * object rather than the view model.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyPlaybackEvent

internal class PlaybackResumeRecorder(
    private val resumeDates: TvResumeDates
) : (EmbyPlaybackEvent, EmbyHistoryEntry) -> Unit {
    override fun invoke(event: EmbyPlaybackEvent, item: EmbyHistoryEntry) =
        resumeDates.record(event, item)
}
