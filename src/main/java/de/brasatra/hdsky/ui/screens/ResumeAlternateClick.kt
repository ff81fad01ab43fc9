/*
 * Handles a click on a resume row's alternate entry by clearing the open flag, then playing the
 * row's source from its saved position in milliseconds.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.TvEmbyResume
import de.brasatra.hdsky.data.TvEmbyWork

private class ResumeAlternateClick(
    private val play: (TvEmbyWork, Long) -> Unit,
    private val row: TvEmbyResume,
    private val openState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openState.value = false
        play(row.source, row.progress.positionMs)
    }
}
