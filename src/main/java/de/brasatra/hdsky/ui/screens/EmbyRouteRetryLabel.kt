/*
 * Supplies a button's label as row content, showing one fixed text while a test runs and another
 * otherwise.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.ui.HDSkyCyan

private class EmbyRouteRetryLabel(
    private val testing: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Only the text depends on testing; colour and the 12sp size stay the same.
        Text(
            text = if (testing) "测试中…" else "重新测试",
            color = HDSkyCyan,
            fontSize = 12.sp,
        )
    }
}
