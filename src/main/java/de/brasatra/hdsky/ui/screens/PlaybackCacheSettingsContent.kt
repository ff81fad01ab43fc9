/*
 * Lays out the playback cache dialog body from state the caller owns: a cache switch, a size limit
 * slider in megabytes, and cancel and save buttons. It only reads the two MutableState values.
 * Every change leaves through the callbacks, so the caller decides how slider values are snapped,
 * when the states are written and what save and cancel do with them.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.media.PLAYBACK_CACHE_MAX_MB
import de.brasatra.hdsky.media.PLAYBACK_CACHE_MIN_MB
import de.brasatra.hdsky.media.PLAYBACK_CACHE_STEP_MB
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvSlider
import de.brasatra.hdsky.ui.tv.TvSwitch
import de.brasatra.hdsky.ui.tv.TvTextButton

/** The body of PlaybackCacheSettingsDialog: the cache switch, its size in steps, save and cancel. */
@Composable
internal fun PlaybackCacheSettingsContent(
    cacheSizeMb: MutableState<Int>,
    cacheEnabled: MutableState<Boolean>,
    onCacheEnabledChange: (Boolean) -> Unit,
    onCacheSizeChange: (Float) -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("播放缓存", style = MaterialTheme.typography.titleLarge, color = HDSkyText)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("启用播放缓存", Modifier.weight(1f), color = HDSkyText)
            // The switch shows cacheEnabled but only reports taps. The caller has to write the new
            // value before the switch moves.
            TvSwitch(checked = cacheEnabled.value, onCheckedChange = onCacheEnabledChange)
        }
        // Shows the stored size, not the slider's raw position, so it changes only when the caller
        // updates cacheSizeMb.
        Text("缓存上限 ${cacheSizeMb.value} MB", color = HDSkyText)
        // Disabled while the cache is off, but it still shows the stored size. The step count is
        // (max - min) / step - 1 stops between the ends, one stop per PLAYBACK_CACHE_STEP_MB when
        // the range divides evenly. The raw Float goes to onCacheSizeChange.
        TvSlider(
            value = cacheSizeMb.value.toFloat(),
            onValueChange = onCacheSizeChange,
            enabled = cacheEnabled.value,
            valueRange = PLAYBACK_CACHE_MIN_MB.toFloat()..PLAYBACK_CACHE_MAX_MB.toFloat(),
            steps = (PLAYBACK_CACHE_MAX_MB - PLAYBACK_CACHE_MIN_MB) / PLAYBACK_CACHE_STEP_MB - 1,
        )
        // Cancel comes before save at the end of the row. Neither button changes the states here;
        // both only call back.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TvTextButton(onClick = onDismiss) { Text("取消") }
            TvButton(onClick = onSave) { Text("保存") }
        }
    }
}
