/*
 * Row-scoped "today" label, kept as a top-level val so callers share one instance.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val WalletLedgerTodayLabel: @Composable RowScope.() -> Unit = {
    Text("今天")
}
