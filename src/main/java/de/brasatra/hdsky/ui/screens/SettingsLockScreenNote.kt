/*
 * Shows a small, muted 12 sp hint. It asks the user to allow notifications and media controls in
 * system settings if lock-screen controls are missing.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyMuted

@Composable
internal fun SettingsLockScreenNote() {
    Text(
        "如果锁屏没有显示控制条，请在系统设置中允许 HDSky 显示通知和媒体控制。",
        color = HDSkyMuted,
        fontSize = 12.sp
    )
}
