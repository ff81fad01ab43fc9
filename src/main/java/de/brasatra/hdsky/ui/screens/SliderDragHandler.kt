/*
 * Tracks a slider drag: it stores the new fraction, marks dragging, and computes a preview
 * position in milliseconds without seeking.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class SliderDragHandler(
    private val durationMs: Long,
    private val sliderPosition: MutableState<Float>,
    private val dragging: MutableState<Boolean>,
    private val seekPreviewMs: MutableState<Long?>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        sliderPosition.value = value
        dragging.value = true
        // E.g. 0.5 of 7200000 ms previews 3600000 ms; the real seek waits for the commit handler.
        seekPreviewMs.value = (durationMs * value).toLong()
    }
}
