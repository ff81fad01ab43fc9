/*
 * Applies the chosen library filter through the callback and then hides the filter dialog, in that
 * order, through the shared visibility flag.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyLibraryFilter

private class EmbyLibraryFilterSelected(
    private val onSetLibraryFilter: (EmbyLibraryFilter) -> Unit,
    private val filterDialogVisible: MutableState<Boolean>,
) : (EmbyLibraryFilter) -> Unit {
    override fun invoke(filter: EmbyLibraryFilter) {
        onSetLibraryFilter(filter)
        filterDialogVisible.value = false
    }
}
