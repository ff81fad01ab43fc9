/*
 * Seeks to a target position after closing any open menu. The seek goes to the cast controller
 * while a cast session is connected, or to the local seek callback otherwise.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.brasatra.hdsky.cast.EmbyCastController
import de.brasatra.hdsky.cast.EmbyCastUiState

internal class SeekHandler(
    private val castController: EmbyCastController,
    private val onSeekTo: (Long) -> Unit,
    private val menu: MutableState<PlayerMenu?>,
    private val castState: State<EmbyCastUiState>,
) : (Long) -> Unit {
    override fun invoke(targetMs: Long) {
        menu.value = null
        if (castState.value.connected) {
            castController.seekTo(targetMs)
        } else {
            onSeekTo(targetMs)
        }
    }
}
