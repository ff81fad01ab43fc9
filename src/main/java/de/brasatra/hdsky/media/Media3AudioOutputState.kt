/*
 * Holds Compose state for the audio output; Media3AutoAudioSink writes it, so observers recompose
 * when it changes.
 */
package de.brasatra.hdsky.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class Media3AudioOutputState {
    var encoded by mutableStateOf(false)
    var description by mutableStateOf("自动 · 等待音频输出")
}
