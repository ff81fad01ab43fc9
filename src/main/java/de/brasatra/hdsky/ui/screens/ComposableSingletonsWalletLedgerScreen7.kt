/*
 * Row-scoped close label, kept as a top-level val so every caller shares one instance.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val WalletLedgerCloseLabel: @Composable RowScope.() -> Unit = {
    Text("关闭")
}
