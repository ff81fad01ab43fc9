/*
 * Adds a single Delete entry to a dropdown menu column. It only sets the two shared flags, so
 * closing the menu and showing the delete confirmation are left to whoever reads them.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.brasatra.hdsky.ui.tv.TvDropdownMenuItem

@Composable
internal fun ColumnScope.DownloaderServerCardMenu(
    menuExpanded: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>
) {
    // Closes the menu and asks for confirmation before deleting.
    val onDeleteClick = remember(menuExpanded, confirmDelete) {
        {
            menuExpanded.value = false
            confirmDelete.value = true
        }
    }

    TvDropdownMenuItem(
        text = { Text("Delete") },
        onClick = onDeleteClick,
        leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null) }
    )
}
