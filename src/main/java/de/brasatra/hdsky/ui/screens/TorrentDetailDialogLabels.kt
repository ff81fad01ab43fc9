/*
 * Holds reusable slot contents: two RowScope text labels ("加载中", "重试") that fit the content
 * parameter of the TV buttons, and a 26dp cyan refresh icon whose content description is "重新加载海报".
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyCyan

private val loadingLabel: @Composable RowScope.() -> Unit = {
    Text("加载中")
}

private val retryLabel: @Composable RowScope.() -> Unit = {
    Text("重试")
}

private val reloadPosterIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = "重新加载海报", modifier = Modifier.size(26.dp), tint = HDSkyCyan)
}
