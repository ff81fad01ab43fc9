/*
 * Shows a source's label as plain text, called from a RowScope, such as button content.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.WalletLedgerSource

@Composable
internal fun RowScope.SourceOptionLabel(
    option: WalletLedgerSource,
) {
    Text(option.label)
}
