/*
 * Fills a lazy list with the "Alle Quellen" entry first, then one row for each loaded source. Each
 * source row gets a key and content type by index.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.WalletLedgerSource

internal class SourceListContent(
    private val source: MutableState<String>,
    private val selectSource: MutableState<Boolean>,
    private val sources: MutableState<List<WalletLedgerSource>>,
) : LazyListScope.() -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item {
            SourceSelectItem(source, selectSource)
        }

        // Read once, so the count, keys, content types and rows all index the same list snapshot.
        val items = sources.value
        scope.items(
            count = items.size,
            key = ItemKeyAt(SourceIdKey, items),
            contentType = ContentTypeAt(NullContentType, items),
        ) { index ->
            SourceItemContent(items, source, selectSource, index)
        }
    }
}
