/*
 * Applies a chosen sort by closing the sort menu first, then reporting the option to onSetSort.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.DownloadSort

/**
 * Internal rather than private, because SortDropdownItems in another file constructs it.
 */
internal class SortOptionClick(
    private val onSetSort: (DownloadSort) -> Unit,
    private val option: DownloadSort,
    private val sortExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        sortExpanded.value = false
        onSetSort(option)
    }
}
