/*
 * Skips a known intro range: it marks the intro as handled, seeks on the cast device when one is
 * connected or on the local player otherwise, then shows a message. With no intro range, it does
 * nothing.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.brasatra.hdsky.cast.EmbyCastController
import de.brasatra.hdsky.cast.EmbyCastUiState
import kotlin.ranges.LongRange

internal class IntroSkipHandler(
    private val intro: LongRange?,
    private val castController: EmbyCastController,
    private val onSeekTo: (Long) -> Unit,
    private val introHandled: MutableState<Boolean>,
    private val castState: State<EmbyCastUiState>,
    private val gestureMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        intro?.let {
            introHandled.value = true
            // Jump to the first position after the intro.
            if (castState.value.connected) {
                // For an intro of 0..89999, the seek target is 90000.
                castController.seekTo(it.last + 1L)
            } else {
                onSeekTo(it.last + 1L)
            }
            gestureMessage.value = "已跳过片头"
        }
    }
}
