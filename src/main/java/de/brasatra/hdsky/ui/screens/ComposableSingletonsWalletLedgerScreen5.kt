/*
 * Row-scoped "last 7 days" label, kept top-level so every caller shares one instance.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val WalletLedgerLast7DaysLabel: @Composable RowScope.() -> Unit = {
    Text("近7天")
}
