package de.brasatra.hdsky.cast

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackSource

/**
 * One controller per player screen: started when it enters composition, released when it leaves,
 * and given the local playback state after every composition. The callbacks are read at call
 * time, so the controller never holds stale ones.
 */
@Composable
fun rememberEmbyCastController(
    context: Context,
    item: EmbyMediaItem,
    source: EmbyPlaybackSource,
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    audioStreamIndex: Int,
    subtitleStreamIndex: Int,
    onHandoffToCast: () -> Unit,
    onRemoteProgress: (positionMs: Long, durationMs: Long, isPlaying: Boolean) -> Unit,
    onRestoreLocal: (positionMs: Long, wasPlaying: Boolean) -> Unit
): EmbyCastController {
    val handoff by rememberUpdatedState(onHandoffToCast)
    val progress by rememberUpdatedState(onRemoteProgress)
    val restore by rememberUpdatedState(onRestoreLocal)
    val controller = remember(context) {
        EmbyCastController(
            context,
            onHandoffToCast = { handoff() },
            onRemoteProgress = { position, duration, playing -> progress(position, duration, playing) },
            onRestoreLocal = { position, playing -> restore(position, playing) }
        )
    }
    DisposableEffect(controller) {
        controller.start()
        onDispose { controller.release() }
    }
    SideEffect {
        controller.updateLocalPlayback(item, source, positionMs, durationMs, isPlaying, audioStreamIndex, subtitleStreamIndex)
    }
    return controller
}
