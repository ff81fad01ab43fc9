/*
 * Turns touch input over the player into playback controls: a tap toggles the controls, a double
 * tap jumps ten seconds back or forward, and a drag either scrubs or changes brightness or volume.
 * Two independent pointerInput detectors, one for taps and one for drags, share only the
 * updated-state snapshots of the arguments. During a horizontal drag, seeking is only previewed;
 * the seek is committed once, when the drag ends. Live providers, when given, override the
 * position and duration parameters.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Upper bound for a full-width horizontal drag; media shorter than this use their own duration
 * instead, so a full-width drag can span the whole file.
 */
private const val MAX_GESTURE_SEEK_MS = 10 * 60 * 1000L
private const val DOUBLE_TAP_SEEK_MS = 10_000L
/**
 * Accumulated movement on the larger axis must exceed this many pixels before a drag picks a mode,
 * so small jitters do nothing.
 */
private const val DRAG_THRESHOLD_PX = 12f

@Composable
internal fun PlayerGestureLayer(
    gestureKey: Any = Unit,
    positionMs: Long,
    durationMs: Long,
    brightnessProvider: () -> Float,
    volumeProvider: () -> Float,
    onToggleControls: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onBrightnessChange: (Float) -> Unit,
    onVolumeChange: (Float) -> Unit,
    onMessage: (String) -> Unit,
    onSeekPreview: (Long?) -> Unit = {},
    positionProvider: (() -> Long)? = null,
    durationProvider: (() -> Long)? = null
) {
    // The pointer handlers only restart when gestureKey changes, so they read the latest arguments from these states.
    val currentPositionMs by rememberUpdatedState(positionMs)
    val currentDurationMs by rememberUpdatedState(durationMs)
    val currentBrightnessProvider by rememberUpdatedState(brightnessProvider)
    val currentVolumeProvider by rememberUpdatedState(volumeProvider)
    val currentOnToggleControls by rememberUpdatedState(onToggleControls)
    val currentOnSeekTo by rememberUpdatedState(onSeekTo)
    val currentOnBrightnessChange by rememberUpdatedState(onBrightnessChange)
    val currentOnVolumeChange by rememberUpdatedState(onVolumeChange)
    val currentOnMessage by rememberUpdatedState(onMessage)
    val currentOnSeekPreview by rememberUpdatedState(onSeekPreview)
    val currentPositionProvider by rememberUpdatedState(positionProvider)
    val currentDurationProvider by rememberUpdatedState(durationProvider)
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(gestureKey) {
                // Double tap example: width 1000, tap at x=300 is the left half, so delta is
                // -10000; from position 5000 the target -5000 is clamped to 0. Nothing happens
                // while the duration is unknown (zero or less).
                detectTapGestures(
                    onTap = { currentOnToggleControls() },
                    onDoubleTap = { offset ->
                        val duration = currentDurationProvider?.invoke() ?: currentDurationMs
                        if (duration <= 0L) return@detectTapGestures
                        val delta = if (offset.x < size.width / 2f) {
                            -DOUBLE_TAP_SEEK_MS
                        } else {
                            DOUBLE_TAP_SEEK_MS
                        }
                        val current = currentPositionProvider?.invoke() ?: currentPositionMs
                        currentOnSeekTo((current + delta).coerceIn(0L, duration))
                        currentOnMessage(if (delta < 0L) "快退 10 秒" else "快进 10 秒")
                    }
                )
            }
            .pointerInput(gestureKey) {
                // These variables live as long as this pointerInput block and are reset in
                // onDragStart, so values from one gesture never carry into the next.
                var mode: DragMode? = null
                var total = Offset.Zero
                var seekStart = 0L
                var brightnessStart = 0.5f
                var volumeStart = 0.5f
                var leftSide = true
                // Holds the latest scrub target; it is read in onDragEnd before being cleared and
                // is simply dropped on cancel, so a cancelled drag never seeks.
                var pendingSeek: Long? = null
                detectDragGestures(
                    onDragStart = { offset ->
                        mode = null
                        total = Offset.Zero
                        seekStart = currentPositionProvider?.invoke() ?: currentPositionMs
                        brightnessStart = currentBrightnessProvider().coerceIn(0.01f, 1f)
                        volumeStart = currentVolumeProvider().coerceIn(0f, 1f)
                        leftSide = offset.x < size.width / 2f
                        pendingSeek = null
                        currentOnSeekPreview(null)
                    },
                    onDragEnd = {
                        val seekTarget = pendingSeek
                        mode = null
                        pendingSeek = null
                        currentOnSeekPreview(null)
                        if (seekTarget != null) currentOnSeekTo(seekTarget)
                    },
                    onDragCancel = {
                        mode = null
                        pendingSeek = null
                        currentOnSeekPreview(null)
                    },
                    onDrag = { change, amount ->
                        change.consume()
                        total += amount
                        if (mode == null && maxOf(abs(total.x), abs(total.y)) > DRAG_THRESHOLD_PX) {
                            // The mode is chosen once and stays fixed for the rest of the gesture;
                            // an exact tie between the axes counts as vertical.
                            mode = if (abs(total.x) > abs(total.y)) {
                                DragMode.SEEK
                            } else {
                                DragMode.VERTICAL
                            }
                        }
                        when (mode) {
                            DragMode.SEEK -> {
                                val duration = currentDurationProvider?.invoke() ?: currentDurationMs
                                if (duration <= 0L) return@detectDragGestures
                                val maxSeek = minOf(duration, MAX_GESTURE_SEEK_MS)
                                // total is cumulative since drag start, so delta is measured from
                                // seekStart rather than added step by step. Example: 2-hour media
                                // gives maxSeek 600000; dragging 270 px on a 1080 px width gives
                                // 0.25 × 600000 = 150000 ms, i.e. +150 s.
                                val delta = ((total.x / size.width.toFloat()) * maxSeek).toLong()
                                val next = (seekStart + delta).coerceIn(0L, duration)
                                pendingSeek = next
                                currentOnSeekPreview(next)
                                // Integer division truncates toward zero, so -1500 ms shows as -1
                                // and +999 ms as +0.
                                currentOnMessage("${if (delta >= 0L) "+" else ""}${delta / 1000} 秒 · ${formatPlayerTime(next)}")
                            }
                            DragMode.VERTICAL -> {
                                // The sign is flipped so that dragging up increases the value.
                                // Example: height 2000, dragging up 500 px gives total.y -500 and
                                // percentDelta 0.25, taking 0.5 to 0.75, shown as 75%.
                                val percentDelta = -total.y / size.height.toFloat()
                                if (leftSide) {
                                    // Brightness is clamped at 0.01, both here and at drag start,
                                    // so it never reaches zero, while volume may go down to 0.
                                    val next = (brightnessStart + percentDelta).coerceIn(0.01f, 1f)
                                    currentOnBrightnessChange(next)
                                    currentOnMessage("亮度 ${(next * 100).roundToInt()}%")
                                } else {
                                    val next = (volumeStart + percentDelta).coerceIn(0f, 1f)
                                    currentOnVolumeChange(next)
                                    currentOnMessage("音量 ${(next * 100).roundToInt()}%")
                                }
                            }
                            null -> Unit
                        }
                    }
                )
            }
    )
}
