package de.brasatra.hdsky

/**
 * Playback should be closed when the activity leaves picture-in-picture mode.
 */
internal fun shouldClosePlaybackOnPictureInPictureExit(
    wasInPictureInPictureMode: Boolean,
    isInPictureInPictureMode: Boolean
): Boolean = wasInPictureInPictureMode && !isInPictureInPictureMode
