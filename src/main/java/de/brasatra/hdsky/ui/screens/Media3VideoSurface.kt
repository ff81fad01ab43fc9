/*
 * Sizes and centres a video output box inside the available space, then hosts a platform view that
 * the ExoPlayer renders into. The box's aspect ratio comes from the chosen scale mode or from the
 * source ratio. The box is either letterboxed inside the space or overflows it and is cropped by
 * clipToBounds. Keying on the player and the decoding flag rebuilds the view, so the factory runs
 * again and reattaches the surface.
 */
package de.brasatra.hdsky.ui.screens

import android.view.SurfaceView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.video.VideoDecoderGLSurfaceView

@Composable
fun Media3VideoSurface(
    player: ExoPlayer,
    forceSoftwareVideo: Boolean,
    scale: Media3VideoScale,
    aspectRatio: Float
) {
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        // NaN, infinite, zero or negative ratios fall back to 16:9, so the later divisions by
        // targetRatio never divide by zero.
        val sourceRatio = aspectRatio.takeIf { !it.isNaN() && !it.isInfinite() && it > 0f } ?: (16f / 9f)
        val targetRatio = when (scale) {
            Media3VideoScale.RATIO_16_9 -> 16f / 9f
            Media3VideoScale.RATIO_4_3 -> 4f / 3f
            Media3VideoScale.RATIO_235_1 -> 2.35f
            else -> sourceRatio
        }
        val maxWidth = maxWidth.value
        val maxHeight = maxHeight.value
        // Height is floored at 0.01 so a zero-height layout pass cannot divide by zero.
        val screenRatio = maxWidth / maxHeight.coerceAtLeast(0.01f)
        val outputWidth: Dp
        val outputHeight: Dp
        when {
            // FIT_SCREEN stretches to the whole space and ignores the ratio.
            scale == Media3VideoScale.FIT_SCREEN -> {
                outputWidth = maxWidth.dp
                outputHeight = maxHeight.dp
            }
            // The box is width-bound when FILL meets a narrower target (the height overflows and
            // is clipped) or another mode meets a wider target (letterbox). For example, a
            // 1000×500 space (ratio 2.0) with RATIO_235_1 gives 1000 × about 425.5 dp.
            scale == Media3VideoScale.FILL && targetRatio < screenRatio ||
                scale != Media3VideoScale.FILL && targetRatio > screenRatio -> {
                outputWidth = maxWidth.dp
                outputHeight = (maxWidth / targetRatio).dp
            }
            else -> {
                outputHeight = maxHeight.dp
                outputWidth = (maxHeight * targetRatio).dp
            }
        }
        Box(
            Modifier.align(Alignment.Center).requiredWidth(outputWidth).requiredHeight(outputHeight).clipToBounds()
        ) {
            // 播放器或解码模式变化时重新创建视图
            key(player, forceSoftwareVideo) {
                // The factory runs once per key, creating a GL view for software decoding or a
                // plain SurfaceView, and hands it to the player.
                AndroidView(
                    factory = { context ->
                        (if (forceSoftwareVideo) VideoDecoderGLSurfaceView(context) else SurfaceView(context))
                            .also(player::setVideoSurfaceView)
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}
