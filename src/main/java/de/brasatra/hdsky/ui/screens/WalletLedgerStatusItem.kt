/*
 * Renders one footer picked from shared MutableState holders in a fixed priority: loading first,
 * then error, then empty rows, then a pending next cursor, and otherwise the end-of-list text. Its
 * buttons only write state: retry increments a counter, and load-more sets loading and copies
 * nextCursor into cursor. No fetch happens in this class.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.WalletLedgerRow
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyMuted

// Footer of the ledger list: loading, error with retry, empty, load-more or end state.
internal class WalletLedgerStatusItem(
    private val loading: MutableState<Boolean>,
    private val cursor: MutableState<Long?>,
    private val nextCursor: MutableState<Long?>,
    private val error: MutableState<String?>,
    private val retry: MutableState<Int>,
    private val rows: MutableState<List<WalletLedgerRow>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val isLoading = loading.value
        // Loading is checked before everything else, so an earlier error or empty list stays
        // hidden while a request runs.
        if (isLoading) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator(Modifier.size(24.dp))
                Text("加载中…", Modifier.padding(start = 12.dp), color = HDSkyMuted)
            }
        } else if (error.value != null) {
            Column {
                Text(error.value.orEmpty(), color = HDSkyDanger)
                // Retry only increments the counter, for example from 2 to 3, so the change of
                // value is the signal. Keying remember on the holder reuses the lambda while the
                // same holder is passed.
                val onRetry = remember(retry) {
                    {
                        retry.value = retry.value + 1
                    }
                }
                TextButton(onClick = onRetry) { Text("重试") }
            }
        } else if (rows.value.isEmpty()) {
            Text("没有符合筛选条件的流水", color = HDSkyMuted)
        } else if (nextCursor.value != null) {
            // Setting loading first switches the footer to the spinner on the next recomposition,
            // which removes this button while loading.
            val onLoad = remember(loading, cursor, nextCursor) {
                {
                    loading.value = true
                    // nextCursor.value is read inside the lambda, so cursor gets the value current
                    // at click time, not at composition.
                    cursor.value = nextCursor.value
                }
            }
            OutlinedButton(onClick = onLoad, modifier = Modifier.fillMaxWidth()) { Text("加载更多") }
        } else {
            Text("已显示全部符合条件的流水", color = HDSkyMuted)
        }
    }
}
