/*
 * Fills a dropdown column with one TV menu item for each DownloadSort value, in declaration order,
 * and labels each item with its option's label. Each item gets a SortOptionClick that closes the
 * menu and reports the option.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.brasatra.hdsky.model.DownloadSort
import de.brasatra.hdsky.ui.tv.TvDropdownMenuItem

private class SortDropdownItems(
    private val sortExpanded: MutableState<Boolean>,
    private val onSetSort: (DownloadSort) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        DownloadSort.values().forEach { option ->
            val onClick = remember(sortExpanded, onSetSort, option) {
                SortOptionClick(onSetSort, option, sortExpanded)
            }
            TvDropdownMenuItem(
                text = { SortOptionLabel(option) },
                onClick = onClick,
            )
        }
    }
}

/** A sort option's menu text. */
@Composable
private fun SortOptionLabel(option: DownloadSort) = Text(option.label)
