/*
 * Shows a small, muted 12 sp note. It says that equalizer, ReplayGain and exclusive USB DAC output
 * depend on what each device supports.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyMuted

@Composable
internal fun SettingsEqualizerNote() {
    Text(
        "均衡器、ReplayGain 和 USB DAC 独占输出需要结合具体 Android 设备能力，后续可继续加入。",
        color = HDSkyMuted,
        fontSize = 12.sp
    )
}
