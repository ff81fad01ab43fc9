/*
 * Renders a button label whose text follows the pushing flag given at construction: progress
 * wording while true, idle wording otherwise.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName0")
internal class PushButtonLabel(
    private val pushing: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (pushing) "推送中…" else "推送")
    }
}
