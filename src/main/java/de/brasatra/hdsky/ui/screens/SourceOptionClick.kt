package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.WalletLedgerSource

// Picks the option as the current source and closes the selection.
internal class SourceOptionClick(
    private val option: WalletLedgerSource,
    private val source: MutableState<String>,
    private val selectSource: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The id, not the label, becomes the source; clearing selectSource ends the selection.
     */
    override fun invoke() {
        source.value = option.id
        selectSource.value = false
    }
}
