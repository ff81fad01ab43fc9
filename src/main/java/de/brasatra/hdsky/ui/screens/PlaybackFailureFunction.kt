/*
 * Sends a playback failure either to a local ISO error state or to the view model, chosen by the
 * bound source.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.media.iso.isNativeIso
import de.brasatra.hdsky.model.EmbyPlaybackFailure
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.ui.EmbyViewModel

internal class PlaybackFailureFunction(
    private val source: EmbyPlaybackSource,
    private val viewModel: EmbyViewModel,
    private val isoFailure: MutableState<String?>,
) : (EmbyPlaybackFailure) -> Unit {
    override fun invoke(failure: EmbyPlaybackFailure) {
        // Native ISO failures stay local: the message with the reason goes to isoFailure and the
        // view model never sees them.
        if (source.isNativeIso()) {
            updateIsoFailure(isoFailure, "原盘播放失败（${failure.reason}），可重试或使用外部播放器")
            return
        }
        // Every other source gets the view model's failure handling.
        viewModel.handlePlaybackFailure(failure)
    }
}
