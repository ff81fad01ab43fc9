package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyCyan

/**
 * Private top-level scope is per file, so this lambda1 does not clash with the controls file's.
 */
private val lambda1: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.LockOpen,
        contentDescription = "解锁播放控制",
        tint = HDSkyCyan,
    )
}
