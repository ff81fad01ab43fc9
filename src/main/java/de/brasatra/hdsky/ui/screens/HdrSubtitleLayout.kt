/*
 * Wraps a Media3 SubtitleView and, on API 34+ with a hardware canvas, draws it offscreen into a
 * bitmap that carries a uniform gainmap, so an HDR display can boost the subtitles up to gain
 * times SDR white. Otherwise, and after any failure, the children draw normally. The bitmap is
 * reused while its size matches and is dropped on detach.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Gainmap
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.widget.FrameLayout

import androidx.annotation.RequiresApi
import androidx.media3.ui.SubtitleView

import kotlin.math.min

class HdrSubtitleLayout(context: Context) : FrameLayout(context) {
    val subtitles = SubtitleView(context)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var bitmap: Bitmap? = null
    /**
     * Once set by a failure, it is never cleared here, so HDR drawing stays off for the rest of
     * this view's life.
     */
    private var failed = false
    /**
     * Assigning a new value repaints so the next gainmap uses it; values at or below 1 select
     * plain drawing.
     */
    var gain = 1f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * Public and never set here; while false, the offscreen pass is skipped.
     */
    var hasCues = false

    init {
        addView(subtitles, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (Build.VERSION.SDK_INT < 34 || gain <= 1f || !hasCues || !canvas.isHardwareAccelerated || width <= 0 || height <= 0 || failed) {
            super.dispatchDraw(canvas)
            return
        }

        try {
            drawHdr(canvas)
        } catch (error: RuntimeException) {
            failed = true
            bitmap = null
            Log.w("HdrSubtitles", "HDR subtitle rendering unavailable; using SDR", error)
            super.dispatchDraw(canvas)
        } catch (_: OutOfMemoryError) {
            failed = true
            bitmap = null
            super.dispatchDraw(canvas)
        }
    }

    @RequiresApi(34)
    private fun drawHdr(canvas: Canvas) {
        // Caps the longer side at 1920 px, so a 3840x2160 view gives scale 0.5 and a 1920x1080
        // bitmap.
        val scale = min(1f, 1920f / maxOf(width, height))
        val bitmapWidth = (width * scale).toInt().coerceAtLeast(1)
        val bitmapHeight = (height * scale).toInt().coerceAtLeast(1)
        val target = bitmap.takeIf { it != null && it.width == bitmapWidth && it.height == bitmapHeight }
            ?: Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888).also { bitmap = it }
        // A reused bitmap still holds the last frame's gainmap and pixels, so both are cleared
        // before the children redraw.
        target.gainmap = null
        target.eraseColor(0)
        super.dispatchDraw(Canvas(target).apply {
            scale(bitmapWidth / this@HdrSubtitleLayout.width.toFloat(), bitmapHeight / this@HdrSubtitleLayout.height.toFloat())
        })
        // One white gainmap pixel gives every pixel the same boost, from 1 at SDR headroom up to
        // gain at full HDR.
        val gainmapPixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val map = Gainmap(gainmapPixel).apply {
            setRatioMin(1f, 1f, 1f)
            setRatioMax(gain, gain, gain)
            setGamma(1f, 1f, 1f)
            setEpsilonSdr(0f, 0f, 0f)
            setEpsilonHdr(0f, 0f, 0f)
            minDisplayRatioForHdrTransition = 1f
            displayRatioForFullHdr = gain
        }
        target.gainmap = map
        // Stretches the smaller bitmap back over the view bounds, with bitmap filtering.
        canvas.drawBitmap(target, null, Rect(0, 0, width, height), paint)
    }

    override fun onDetachedFromWindow() {
        bitmap = null
        super.onDetachedFromWindow()
    }
}
