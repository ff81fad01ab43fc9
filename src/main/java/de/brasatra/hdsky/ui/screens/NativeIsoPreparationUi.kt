/*
 * Prepares raw ISO playback sources for native playback and shows a loading screen while that
 * runs. rememberNativeIsoState hands other sources straight back; for raw ISOs it first reports
 * loading, then reports the prepared source or an error message. NativeIsoLoading shows the
 * current network speed with a close button.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.media.EmbyPlaybackNetwork
import de.brasatra.hdsky.media.iso.NativeIsoLibrary
import de.brasatra.hdsky.media.iso.isNativeIso
import de.brasatra.hdsky.media.iso.isRawIso
import de.brasatra.hdsky.media.iso.prepareNativeIso
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.ui.tv.TvTextButton
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

@Composable
fun rememberNativeIsoState(source: EmbyPlaybackSource?, stateKey: Int): NativeIsoState {
    val context = LocalContext.current.applicationContext
    // Null, non-raw or already native sources need no preparation, so they return at once with
    // loading false and no error.
    if (source == null || !isRawIso(source) || source.isNativeIso()) return NativeIsoState(source)
    // A new source, session or key restarts the preparation.
    val state by key(source.url, source.playSessionId, stateKey) {
        produceState(initialValue = NativeIsoState(loading = true)) {
            value = NativeIsoState(loading = true)
            // Failures become an error state instead of escaping the producer; without the native
            // library no preparation is attempted.
            value = try {
                if (!NativeIsoLibrary.available) {
                    NativeIsoState(error = "此设备暂需使用外部播放器播放原盘")
                } else {
                    NativeIsoState(prepareNativeIso(context, source))
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: IOException) {
                // IO errors show their own message when one exists, else a fixed retry hint; any
                // other exception gets one fixed message.
                NativeIsoState(error = error.message ?: "原盘准备失败，请重试或切换线路")
            } catch (error: Exception) {
                NativeIsoState(error = "原盘结构暂不受支持，可使用外部播放器")
            }
        }
    }
    return state
}

@Composable
fun NativeIsoLoading(title: String, close: () -> Unit, url: String = "") {
    // Keyed on url, so a new URL starts again from zero.
    var speed by remember(url) { mutableStateOf(0L) }
    // Polls every 500 ms; the loop ends only when url changes or the screen leaves composition.
    LaunchedEffect(url) {
        while (true) {
            speed = EmbyPlaybackNetwork.bitrate(url)
            delay(500)
        }
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(20.dp))
        CircularProgressIndicator()
        Spacer(Modifier.height(16.dp))
        // Treats speed as bits per second: 16,000,000 divided by 8,000,000 shows 2.00 MB/s.
        Text("加载中 · %.2f MB/s".format(speed / 8_000_000.0))
        TvTextButton(close) { Text("关闭") }
    }
}
