/*
 * Stores the previewed seek position in shared state, or null to clear it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class SeekPreviewHandler(
    private val seekPreviewMs: MutableState<Long?>,
) : (Long?) -> Unit {
    override fun invoke(value: Long?) {
        seekPreviewMs.value = value
    }
}
