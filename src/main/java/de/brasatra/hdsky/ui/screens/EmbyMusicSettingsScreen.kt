package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvTextButton

/** Music playback settings: the speed, and the sleep timer that stops playback after some minutes. */
@Composable
fun EmbyMusicSettingsScreen(
    state: EmbyMusicUiState,
    onBack: () -> Unit,
    onSpeedChange: (Float) -> Unit,
    onSleepTimerChange: (Int) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TvIconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                Text("播放设置", color = HDSkyText, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        item {
            SettingsCard(title = "播放速度", subtitle = "当前 ${state.playbackSpeed}x") {
                Row {
                    MUSIC_SPEEDS.forEach { speed ->
                        TvTextButton(onClick = { onSpeedChange(speed) }) {
                            Text("${speed}x", color = if (state.playbackSpeed == speed) HDSkyCyan else HDSkyText)
                        }
                    }
                }
            }
        }
        item { with(SleepTimerSettingsItem(state, onSleepTimerChange)) { Content() } }
        item { SettingsAudioOutputCard() }
        item { SettingsLockScreenCard() }
    }
}

@Composable
internal fun SettingsCard(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    SectionCard(Modifier.padding(horizontal = 16.dp)) {
        Text(title, color = HDSkyText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = HDSkyMuted, fontSize = 11.sp)
        content()
    }
}

/** The timer's choices in minutes; 0 turns it off. */
@Composable
internal fun SleepTimerCardContent(state: EmbyMusicUiState, onSetSleepTimer: (Int) -> Unit) {
    Row {
        SLEEP_TIMER_MINUTES.forEach { minutes ->
            TvTextButton(onClick = { onSetSleepTimer(minutes) }) {
                Text(if (minutes == 0) "关闭" else "$minutes 分钟", color = if (minutes == 0 && state.sleepTimerEndAtMs <= 0L) HDSkyCyan else HDSkyText)
            }
        }
    }
}

/** Time left until [endAtMs], as minutes:seconds. */
internal fun remainingSleepTime(endAtMs: Long): String = formatMusicTime(endAtMs - System.currentTimeMillis())

private val MUSIC_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
private val SLEEP_TIMER_MINUTES = listOf(0, 15, 30, 60)
