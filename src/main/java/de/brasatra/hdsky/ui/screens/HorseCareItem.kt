/*
 * Renders one lazy-list item holding the horse care panel, passing the horse snapshot, the shared
 * busy flag and the action callback straight through.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.model.PortalUiState

internal class HorseCareItem(
    private val horse: HorseSnapshot,
    private val uiState: PortalUiState,
    private val onAction: (String, String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        HorseCarePanel(horse = horse, busy = uiState.busy, onAction = onAction)
    }
}
