package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName0")
private class PushButtonLabel(
    private val pushing: Boolean,
) : @androidx.compose.runtime.Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        // The label follows the pushing flag; the RowScope receiver is unused.
        Text(if (pushing) "推送中…" else "推送")
    }
}
