/*
 * Shows a one-line summary of the total and of how many rows are loaded so far, read from shared
 * state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.WalletLedgerRow
import de.brasatra.hdsky.ui.HDSkyMuted

internal class WalletLedgerSummaryItem(
    private val total: MutableState<Long?>,
    private val rows: MutableState<List<WalletLedgerRow>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // A null total is written into the template as the text "null".
        Text(
            "共 ${total.value} 条 · 已加载 ${rows.value.size} 条",
            color = HDSkyMuted,
        )
    }
}
