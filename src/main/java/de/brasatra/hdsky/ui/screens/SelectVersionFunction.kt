/*
 * Adapts variant selection into a one-argument callback that hands the view model and both state
 * holders to selectVersion.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.ui.EmbyViewModel

internal class SelectVersionFunction(
    private val viewModel: EmbyViewModel,
    private val liveSession: MutableState<PlaybackSessionState?>,
    private val switchPositionMs: MutableState<Long>,
) : (EmbyPlaybackVariant) -> Unit {
    override fun invoke(variant: EmbyPlaybackVariant) {
        // How the two states are read or written is decided inside selectVersion.
        selectVersion(viewModel, liveSession, switchPositionMs, variant)
    }
}
