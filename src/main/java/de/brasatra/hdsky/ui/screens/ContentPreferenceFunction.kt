/*
 * Binds one media item to a callback that stores a chosen playback preference for it in the view
 * model.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.EmbyViewModel

internal class ContentPreferenceFunction(
    private val viewModel: EmbyViewModel,
    private val item: EmbyMediaItem,
) : (EmbyContentPlaybackPreference) -> Unit {
    override fun invoke(preference: EmbyContentPlaybackPreference) {
        // Only item.id reaches the view model, not the whole item.
        viewModel.updateContentPlaybackPreference(item.id, preference)
    }
}
