/*
 * Routes play/pause to the cast controller while a cast session is connected, and otherwise to the
 * local toggle callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.State
import de.brasatra.hdsky.cast.EmbyCastController
import de.brasatra.hdsky.cast.EmbyCastUiState

internal class TogglePlaybackHandler(
    private val castController: EmbyCastController,
    private val onTogglePlay: () -> Unit,
    private val castState: State<EmbyCastUiState>,
) : () -> Unit {
    override fun invoke() {
        // Connection is read at each call, so the target switches without rebuilding the handler.
        if (castState.value.connected) {
            castController.togglePlayback()
        } else {
            onTogglePlay()
        }
    }
}
