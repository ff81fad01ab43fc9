package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyCyan

/**
 * The icon that unlocks the player controls, in the accent color.
 */
private val unlockControlsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.LockOpen,
        contentDescription = "解锁播放控制",
        tint = HDSkyCyan,
    )
}
