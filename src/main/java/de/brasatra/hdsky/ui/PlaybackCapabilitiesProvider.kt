/*
 * Reads the view model's playback capabilities at call time; the result may be null.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities

class PlaybackCapabilitiesProvider(
    private val viewModel: EmbyViewModel
) : () -> EmbyDevicePlaybackCapabilities? {
    override fun invoke(): EmbyDevicePlaybackCapabilities? = viewModel.playbackCapabilities
}
