/*
 * Shows a scrollable form for editing playback and subtitle preferences, where the edits live in a
 * caller-owned MutableState draft of EmbyPlayerPreferences. Each slider or switch reads one field
 * from draft.value and writes back by assigning a copy with only that field changed. The new value
 * makes Compose recompose, so the labels and any conditional rows reflect the edit at once. Edits
 * reach onSave only through the save button, while cancel calls onDismiss alone.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvTextButton

/**
 * The caller owns draft, so edits made here persist across recompositions of this composable.
 * Passing null for onLoadExternalSubtitle removes the external-subtitle button.
 */
@Composable
fun PlayerSettingsColumn(
    draft: MutableState<EmbyPlayerPreferences>,
    onLoadExternalSubtitle: (() -> Unit)?,
    onDismiss: () -> Unit,
    onSave: (EmbyPlayerPreferences) -> Unit,
) =
    Column(
        modifier = Modifier
            .padding(18.dp)
            .heightIn(max = 560.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("播放与字幕设置", color = HDSkyText, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        // 8 stops over 30..75: five apart. The callback's toInt drops any fractional part of the
        // slider value.
        SettingSlider("字幕字号 ${draft.value.subtitleScale}", draft.value.subtitleScale.toFloat(), 30f..75f, 8) { value ->
            draft.value = draft.value.copy(subtitleScale = value.toInt())
        }
        // 15 stops over -100..300: 25 apart. For negative values, toInt truncates toward zero.
        SettingSlider("字幕位置 ${draft.value.subtitleMargin}", draft.value.subtitleMargin.toFloat(), -100f..300f, 15) { value ->
            draft.value = draft.value.copy(subtitleMargin = value.toInt())
        }
        // 39 stops over -10 000..10 000 ms: 500 ms apart. The value is stored as Long to match
        // subtitleDelayMs.
        SettingSlider("字幕延迟 ${draft.value.subtitleDelayMs} ms", draft.value.subtitleDelayMs.toFloat(), -10_000f..10_000f, 39) { value ->
            draft.value = draft.value.copy(subtitleDelayMs = value.toLong())
        }
        SettingSwitch("字幕半透明背景", draft.value.subtitleBackground) { value ->
            draft.value = draft.value.copy(subtitleBackground = value)
        }
        // Turning this switch off makes the manual gain slider below appear on the next
        // recomposition.
        SettingSwitch("HDR 字幕亮度自动调节", draft.value.hdrSubtitleAutomatic) { value ->
            draft.value = draft.value.copy(hdrSubtitleAutomatic = value)
        }
        // When the slider is hidden, hdrSubtitleGain keeps its last value in the draft. It is not
        // reset.
        if (!draft.value.hdrSubtitleAutomatic) {
            // 19 stops over 1..3: 0.1 apart, which is why the label formats the value with one
            // decimal place.
            SettingSlider(
                "HDR 字幕亮度 %.1f 倍".format(draft.value.hdrSubtitleGain),
                draft.value.hdrSubtitleGain,
                1f..3f,
                19,
            ) { value -> draft.value = draft.value.copy(hdrSubtitleGain = value) }
        }
        Text(
            "适用于 Android 14 及以上的 HDR 屏幕和 Media3 HDR 播放；1 倍保持原亮度，实际增亮受屏幕限制。",
            color = HDSkyMuted,
            fontSize = 11.sp,
        )
        // 99 stops over -5 000..5 000 ms: 100 ms apart.
        SettingSlider("音频延迟 ${draft.value.audioDelayMs} ms", draft.value.audioDelayMs.toFloat(), -5_000f..5_000f, 99) { value ->
            draft.value = draft.value.copy(audioDelayMs = value.toLong())
        }
        SettingSwitch(
            "匹配影片帧率（设备支持时）",
            draft.value.matchContentFrameRate,
        ) { value ->
            draft.value = draft.value.copy(matchContentFrameRate = value)
        }
        SettingSwitch("自动跳过片头", draft.value.autoSkipIntro) { value ->
            draft.value = draft.value.copy(autoSkipIntro = value)
        }
        SettingSwitch("剧集自动播放下一集", draft.value.autoNextEpisode) { value ->
            draft.value = draft.value.copy(autoNextEpisode = value)
        }
        // From here on, each callback comes from a PlayerSettingsDialogUpdate function that
        // receives the draft holder, in place of an inline lambda.
        SettingSwitch("下一集倒计时", draft.value.useNextUpCountdown, onCheckedChange = PlayerSettingsDialogUpdate8(draft))
        // 12 stops over 2..15 s: one second apart.
        SettingSlider("控制栏 ${draft.value.playerControlsDelaySeconds} 秒后隐藏", draft.value.playerControlsDelaySeconds.toFloat(), 2f..15f, 12, PlayerSettingsDialogUpdate1(draft))
        // 10 stops over 5..60 s: five seconds apart.
        SettingSlider("快进快退 ${draft.value.seekStepSeconds} 秒", draft.value.seekStepSeconds.toFloat(), 5f..60f, 10, PlayerSettingsDialogUpdate2(draft))
        SettingSwitch("精细拖动进度", draft.value.detailedSeeking, onCheckedChange = PlayerSettingsDialogUpdate9(draft))
        // 19 stops over 0..300 s: 15 s apart.
        SettingSlider("无片头标记时跳过开头 ${draft.value.skipIntroSeconds} 秒", draft.value.skipIntroSeconds.toFloat(), 0f..300f, 19, PlayerSettingsDialogUpdate3(draft))
        SettingSwitch("无章节时跳过片尾", draft.value.skipOutroWithoutChapter, onCheckedChange = PlayerSettingsDialogUpdate5(draft))
        // 39 stops over 0..600 s: 15 s apart.
        SettingSlider("片尾长度 ${draft.value.skipOutroSeconds} 秒", draft.value.skipOutroSeconds.toFloat(), 0f..600f, 39, PlayerSettingsDialogUpdate7(draft))
        // 59 stops over 0..30 s: half a second apart.
        SettingSlider("片尾提前 %.1f 秒提示".format(draft.value.skipOutroPrimarySeconds), draft.value.skipOutroPrimarySeconds, 0f..30f, 59, PlayerSettingsDialogUpdate6(draft))
        SettingSwitch("合并同一影片的多个版本", draft.value.mergeVersions, onCheckedChange = PlayerSettingsDialogUpdate4(draft))
        SettingSwitch("默认强制服务器转码", draft.value.forceTranscodingByDefault, onCheckedChange = PlayerSettingsDialogUpdate10(draft))
        // The button is composed only when a loader callback was supplied.
        if (onLoadExternalSubtitle != null) {
            TvTextButton(
                onClick = PlayerSettingsDialogLoadSubtitle(onLoadExternalSubtitle, onDismiss),
                content = { Text("选择并加载外部字幕") },
            )
        }
        Text("轨道切换和延时调整会立即应用，并保存为后续默认值。", color = HDSkyMuted, fontSize = 11.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Cancel never calls onSave, so the draft is not handed back. Any edits stay only in
            // the caller's state holder.
            TvTextButton(onClick = onDismiss, content = { Text("取消") })
            TvButton(
                onClick = PlayerSettingsDialogSave(onSave, onDismiss, draft),
                colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                content = { Text("保存") },
            )
        }
    }
