/*
 * Row-scoped "reset filters" label, kept top-level so every caller shares one instance.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val WalletLedgerResetFiltersLabel: @Composable RowScope.() -> Unit = {
    Text("重置筛选")
}
