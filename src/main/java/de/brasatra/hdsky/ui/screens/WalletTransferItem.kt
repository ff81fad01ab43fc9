/*
 * Lazy-list item that places the transfer form inside a section card, forwarding the caller's UID
 * and amount state, the UI state and the preview callback unchanged.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.SectionCard

internal class WalletTransferItem(
    private val transferUid: MutableState<String>,
    private val transferAmount: MutableState<String>,
    private val state: PortalUiState,
    private val onTransferPreview: (String, String) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionCard {
            // The content object is rebuilt on each composition, but the typed text survives
            // because it lives in the MutableState holders, not in this object.
            WalletTransferContent(transferUid, transferAmount, state, onTransferPreview)()
        }
    }
}
