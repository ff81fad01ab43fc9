/*
 * Forwards the captured item to onResumeTrack, so a tap resumes that track.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private class ResumeTrackAction(
    private val onResumeTrack: (EmbyMediaItem) -> Unit,
    private val selectedItem: EmbyMediaItem,
) : () -> Unit {
    override fun invoke() = onResumeTrack(selectedItem)
}
