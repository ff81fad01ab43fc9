/*
 * Shows the source picker as a scrolling column that fills the width and grows to at most 420 dp.
 * Its entries come from SourceListContent.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.WalletLedgerSource

@Composable
internal fun SourceListSection(
    source: MutableState<String>,
    selectSource: MutableState<Boolean>,
    sources: MutableState<List<WalletLedgerSource>>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
    ) {
        // The builder is built here and invoked on this LazyListScope as its receiver.
        SourceListContent(source, selectSource, sources)(this)
    }
}
