/*
 * Commits a slider seek. It turns the slider fraction into a millisecond position, then sends it
 * to the cast device when connected or to the local seek callback otherwise. Finally it ends the
 * drag by resetting the same states the drag handler writes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.brasatra.hdsky.cast.EmbyCastController
import de.brasatra.hdsky.cast.EmbyCastUiState

internal class SeekCommitHandler(
    private val durationMs: Long,
    private val castController: EmbyCastController,
    private val onSeekTo: (Long) -> Unit,
    private val sliderPosition: MutableState<Float>,
    private val castState: State<EmbyCastUiState>,
    private val dragging: MutableState<Boolean>,
    private val seekPreviewMs: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // The slider value is a fraction of the duration, e.g. 0.25 of 600000 ms gives 150000 ms.
        val targetPosition = (durationMs * sliderPosition.value).toLong()
        if (castState.value.connected) {
            castController.seekTo(targetPosition)
        } else {
            onSeekTo(targetPosition)
        }
        // Reset only after the seek is issued, so the preview stays shown until the target is
        // sent.
        dragging.value = false
        seekPreviewMs.value = null
    }
}
