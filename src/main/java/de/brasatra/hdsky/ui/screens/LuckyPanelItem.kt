/*
 * Lazy list item that renders the lucky panel from the full state, passing onAction through
 * without wrapping it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.PortalUiState

private class LuckyPanelItem(
    private val state: PortalUiState,
    private val onAction: (String, Long, Long) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() = LuckyPanel(state, onAction)
}
