/*
 * Labels the overlay preference button: when system overlay is allowed it offers to start the
 * overlay in cyan, otherwise it asks for the permission in background color.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan

private class MiniAppPreferenceTextContent(private val systemOverlayAllowed: Boolean) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            if (systemOverlayAllowed) "启动系统悬浮窗" else "开启悬浮窗权限",
            color = if (systemOverlayAllowed) HDSkyCyan else HDSkyBackground,
        )
    }
}
