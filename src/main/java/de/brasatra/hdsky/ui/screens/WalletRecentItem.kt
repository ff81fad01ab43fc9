/*
 * Lazy-list item that wraps the recent-wallet content in a section card and passes along the UI
 * state and ledger flag.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.SectionCard

internal class WalletRecentItem(
    private val state: PortalUiState,
    private val showLedger: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionCard {
            // Builds the content object and invokes it immediately, so it composes as part of this
            // card.
            WalletRecentContent(state, showLedger)()
        }
    }
}
