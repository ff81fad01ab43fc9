/*
 * Builds the audio output settings card, with SettingsEqualizerNote as its trailing content. The
 * LazyItemScope receiver allows calls only inside lazy list items.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SettingsAudioOutputCard() {
    SettingsCard(
        "音频输出",
        "支持 Emby 返回的 MP3、FLAC、WAV、AAC、OGG 等音频流；无服务器转码时由 Media3 直接播放"
    ) {
        SettingsEqualizerNote()
    }
}
