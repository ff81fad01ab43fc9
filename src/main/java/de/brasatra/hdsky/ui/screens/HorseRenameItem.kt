/*
 * Renders the rename panel as a lazy-list item backed by a text state the caller owns.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.brasatra.hdsky.model.PortalUiState

internal class HorseRenameItem(
    private val renameState: MutableState<String>,
    private val uiState: PortalUiState,
    private val onAction: (String, String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        // Both callbacks are remembered against the objects they capture, so recomposition reuses
        // the same instances; RenameClick reads the state only when clicked, so it sends the
        // latest text.
        HorseRenamePanel(
            value = renameState.value,
            onValueChange = remember(renameState) { RenameChange(renameState) },
            busy = uiState.busy,
            onRename = remember(onAction, renameState) { RenameClick(onAction, renameState) }
        )
    }
}
