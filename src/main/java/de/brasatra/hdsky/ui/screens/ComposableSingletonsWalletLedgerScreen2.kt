/*
 * Row-scoped "load more" label, kept as a top-level val so callers share one instance.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val WalletLedgerLoadMoreLabel: @Composable RowScope.() -> Unit = {
    Text("加载更多")
}
