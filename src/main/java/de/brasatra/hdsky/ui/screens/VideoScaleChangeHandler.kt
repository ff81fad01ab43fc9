/*
 * Stores the chosen video scale in shared state and closes the open player menu.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class VideoScaleChangeHandler(
    private val videoScale: MutableState<Media3VideoScale>,
    private val menu: MutableState<PlayerMenu?>,
) : (Media3VideoScale) -> Unit {
    override fun invoke(value: Media3VideoScale) {
        videoScale.value = value
        menu.value = null
    }
}
