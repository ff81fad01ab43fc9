/*
 * Draws the body of the recent-wallet section: a header row with a history icon, a bold title and
 * a button that opens the full ledger through the shared flag, then at most eight recent entries
 * as ledger rows. Its children are emitted directly, so the enclosing container decides how they
 * stack.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvTextButton

internal class WalletRecentContent(
    private val state: PortalUiState,
    private val showLedger: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.History, null, tint = HDSkyCyan)
            // Weight 1f gives the title all leftover width, which pushes the button to the end of
            // the row.
            Text(
                "最近流水",
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                color = HDSkyText,
                fontWeight = FontWeight.Bold,
            )
            // A new handler object is built on each recomposition; clicking only sets showLedger
            // to true.
            TvTextButton(onClick = ShowLedgerOnClick(showLedger)) { Text("查看全部") }
        }
        // The placeholder appears only for an empty list, and in that case the loop below draws
        // nothing.
        if (state.wallet.recent.isEmpty()) {
            Text("暂无银元流水", color = HDSkyMuted)
        }
        // Caps the list at eight rows: twenty entries show only the first eight, in list order.
        state.wallet.recent.take(8).forEach { item ->
            LedgerRow(item.label, item.time, item.amount)
        }
    }
}
