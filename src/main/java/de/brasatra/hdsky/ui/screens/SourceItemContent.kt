/*
 * Draws one source row in the list as a full-width text button showing that source's label.
 * Tapping it runs SourceOptionClick, which writes the option's id into sourceState and sets
 * selectSourceState to false.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import de.brasatra.hdsky.model.WalletLedgerSource

@Composable
internal fun LazyItemScope.SourceItemContent(
    items: List<WalletLedgerSource>,
    sourceState: MutableState<String>,
    selectSourceState: MutableState<Boolean>,
    index: Int,
) {
    // index comes from the lazy list's count, so it must stay within items.
    val option = items[index]
    TextButton(
        onClick = SourceOptionClick(option, sourceState, selectSourceState),
        modifier = Modifier.fillMaxWidth(),
    ) {
        SourceOptionLabel(option)
    }
}
