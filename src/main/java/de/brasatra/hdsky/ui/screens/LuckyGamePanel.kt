/*
 * Renders the lucky-wheel panel: the lucky state inside PortalUiState drives a wheel drawing, a
 * spin-count field and a button that reports the request through onAction. The panel and the wheel
 * share one Animatable rotation. While the state is busy, a coroutine turns it at constant speed.
 * Once a result with an unseen request key arrives, the rotation eases to the segment of that
 * result's stop. The wheel draws its segments and text on a Canvas that is rotated as a whole,
 * while the pointer and hub text sit outside it and stay fixed.
 */
package de.brasatra.hdsky.ui.screens

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.LuckyPrize
import de.brasatra.hdsky.model.LuckySpinResult
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import kotlin.coroutines.coroutineContext
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.isActive

@Composable
fun LuckyPanel(state: PortalUiState, onAction: (String, Long, Long) -> Unit) {
    val lucky = state.lucky
    // rememberSaveable keeps the typed count across configuration changes, unlike rotation and
    // animatedRequestKey below.
    var countText by rememberSaveable { mutableStateOf("1") }
    val rotation = remember { Animatable(0f) }
    // Holds the request key of the result that has already been settled on, so a relaunch with the
    // same result does not replay the settle animation.
    var animatedRequestKey by remember { mutableStateOf("") }
    val prizes = lucky?.prizes.orEmpty()
    val resultKey = lucky?.lastResult?.requestKey.orEmpty()
    // A change in any prize's key or label, or in their order, alters this string and relaunches
    // the effect so the target index is recomputed.
    val prizeSignature = prizes.joinToString(separator = "\u0000") { "${it.key}:${it.label}" }

    // Any key change cancels the running block, which stops spinWhileWaiting or a settle animation
    // part-way before the new branch starts.
    LaunchedEffect(state.busy, resultKey, prizeSignature) {
        when {
            state.busy -> spinWhileWaiting(rotation)
            resultKey.isNotBlank() && resultKey != animatedRequestKey -> {
                // If there is no stop, or its key is not among the current prizes, the block
                // returns without touching the rotation or the key, so the wheel rests where the
                // waiting spin left it.
                val stop = lucky?.lastResult?.let(LuckySpinResult::wheelStop) ?: return@LaunchedEffect
                val targetIndex = prizes.indexOfFirst { it.key == stop.key }.takeIf { it >= 0 } ?: return@LaunchedEffect
                rotation.animateTo(
                    targetValue = luckyWheelTargetRotation(rotation.value, targetIndex, prizes.size),
                    animationSpec = tween(durationMillis = LUCKY_WHEEL_SETTLE_DURATION_MS, easing = CubicBezierEasing(0.12f, 0.72f, 0.16f, 1f))
                )
                // This is set only after animateTo completes, so if the effect is cancelled
                // mid-settle, the same result is animated again on the next relaunch.
                animatedRequestKey = resultKey
            }
        }
    }

    SectionCard {
        SectionTitle("幸运轮盘", "抽奖与奖励", "服务端开奖")
        // Returning here keeps every later read of lucky non-null.
        if (lucky == null) {
            Text("正在读取轮盘状态…", color = HDSkyMuted)
            return@SectionCard
        }
        Text("免费次数 ${lucky.freeSpins} · 每抽 ${lucky.costPerSpin.formatNumber()} 银元", color = HDSkyGold)
        LuckyWheel(prizes = prizes, rotation = rotation.value, spinning = state.busy, result = lucky.lastResult)
        TvOutlinedTextField(
            value = countText,
            onValueChange = { countText = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("抽奖次数 · 免费 ${lucky.freeSpins}") },
            suffix = { Text("抽") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
        // Text that does not parse, such as "" or "abc", sends 1; anything that parses is passed
        // on as is. The button is disabled while busy, so only one request runs at a time.
        TvButton(
            onClick = { onAction("lucky", countText.toLongOrNull() ?: 1L, 0L) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
            colors = ButtonDefaults.buttonColors(containerColor = HDSkyGold)
        ) { Text("开始抽奖") }
        lucky.lastResult?.let { result ->
            val stop = result.featured ?: result.stops.lastOrNull()
            Text("本次结果：${result.spinCount} 抽 · +${result.silverGain.formatNumber()} 银元", color = HDSkyGold, fontWeight = FontWeight.Bold)
            stop?.let { Text("${it.icon} ${it.label}", color = HDSkyCyan) }
        }
        GameHistoryPanel(entries = lucky.recent)
        Text("奖项与说明", color = HDSkyCyan, fontWeight = FontWeight.Bold)
        prizes.forEach { prize ->
            Text("${prize.icon} ${prize.label} · ${prize.description}", color = HDSkyMuted)
        }
    }
}

// Turns the wheel at a constant speed, frame by frame, until the coroutine is cancelled.
private suspend fun spinWhileWaiting(rotation: Animatable<Float, AnimationVector1D>) {
    // Zero means no previous frame, so the first frame only records its timestamp instead of
    // turning the wheel by the whole frame-clock value.
    var lastFrame = 0L
    while (coroutineContext.isActive) {
        val frame = withFrameNanos { it }
        if (lastFrame != 0L) {
            // The frame gap is clamped to 0–50 ms, so a 120 ms stall advances the wheel as if only
            // 0.05 s had passed.
            val seconds = (frame - lastFrame).coerceIn(0L, 50_000_000L) / 1_000_000_000f
            // snapTo applies each step at once without an animation of its own, and a later
            // animateTo starts from this value.
            rotation.snapTo(rotation.value + seconds * LUCKY_WHEEL_WAITING_SPEED_DEGREES_PER_SECOND)
        }
        lastFrame = frame
    }
}

@Composable
private fun LuckyWheel(
    prizes: List<LuckyPrize>,
    rotation: Float,
    spinning: Boolean,
    result: LuckySpinResult?
) {
    Box(
        modifier = Modifier.fillMaxWidth().aspectRatio(1f).padding(vertical = 12.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF07131F)),
        contentAlignment = Alignment.Center
    ) {
        val drawHDSkyCyan = HDSkyCyan
        val drawHDSkyGold = HDSkyGold
        Canvas(
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).padding(18.dp)
                .graphicsLayer { rotationZ = rotation }
        ) {
            val center = Offset(size.width / 2f, size.height / 2f)
            val radius = size.minDimension * 0.45f
            val diameter = radius * 2f
            val ovalSize = Size(diameter, diameter)
            val topLeft = Offset(center.x - radius, center.y - radius)
            val segmentSweep = luckyWheelSegmentStep(prizes.size)
            // A stop is highlighted only while not spinning, so the previous result is not marked
            // during a new spin.
            val stopKey = result?.takeIf { !spinning }?.let(LuckySpinResult::wheelStop)?.key

            prizes.forEachIndexed { index, prize ->
                val base = luckyWheelSegmentCenterAngle(index, prizes.size)
                // drawArc measures angles clockwise from three o'clock; each arc spans half a step
                // on either side of its segment's center angle.
                drawArc(
                    color = when {
                        prize.key == stopKey -> Color(0xFF2A7184)
                        index % 2 == 0 -> Color(0xFF12364B)
                        else -> Color(0xFF0B273B)
                    },
                    startAngle = base - segmentSweep / 2f,
                    sweepAngle = segmentSweep,
                    useCenter = true,
                    topLeft = topLeft,
                    size = ovalSize
                )
            }
            drawCircle(drawHDSkyGold, radius = radius, center = center, style = Stroke(width = 4f))
            // This filled hub is drawn after the arcs to cover where they meet; the Column text
            // below sits on top of it.
            drawCircle(Color(0xFF07131F), radius = radius * 0.23f, center = center)
            drawCircle(drawHDSkyCyan, radius = radius * 0.23f, center = center, style = Stroke(width = 2f))

            val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.WHITE
                textAlign = Paint.Align.CENTER
                textSize = radius * 0.16f
                typeface = Typeface.DEFAULT_BOLD
            }
            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.rgb(188, 211, 220)
                textAlign = Paint.Align.CENTER
                textSize = radius * 0.075f
                typeface = Typeface.DEFAULT_BOLD
            }
            prizes.forEachIndexed { index, prize ->
                val angle = Math.toRadians(luckyWheelSegmentCenterAngle(index, prizes.size).toDouble())
                val labelRadius = radius * 0.68f
                val labelX = center.x + cos(angle).toFloat() * labelRadius
                val labelY = center.y + sin(angle).toFloat() * labelRadius
                val label = wheelLabel(prize)
                // This is the chord across the segment at the label radius, less 10 %; for
                // example, a 45° step gives 2·0.68R·sin 22.5°·0.9 ≈ 0.47R.
                val arcChordWidth = (2f * labelRadius * sin(Math.toRadians((segmentSweep / 2f).toDouble()))).toFloat() * 0.9f
                labelPaint.textSize = fittedLabelSize(labelPaint, label, arcChordWidth, radius * 0.075f)
                // drawText's y is the baseline: the icon sits just above the label point, and the
                // label 0.13R below it.
                drawContext.canvas.nativeCanvas.drawText(prize.icon, labelX, labelY - radius * 0.015f, iconPaint)
                drawContext.canvas.nativeCanvas.drawText(label, labelX, labelY + radius * 0.13f, labelPaint)
            }
        }
        Text("▼", modifier = Modifier.align(Alignment.TopCenter).padding(top = 7.dp), color = HDSkyGold, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Column(modifier = Modifier.align(Alignment.Center), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("H", color = HDSkyCyan, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(if (spinning) "开奖中" else "HDSKY", color = HDSkyMuted, fontSize = 10.sp)
        }
        // This stays visible while spinning, so the previous stop's label remains until a new
        // result replaces it.
        result?.let(LuckySpinResult::wheelStop)?.let { stop ->
            Text("${stop.icon} ${stop.label}", modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 9.dp), color = HDSkyGold, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * When a label contains "银元 ×", the text after it has commas and spaces removed and is parsed; "银元
 * ×1,000" becomes 1000 and is reformatted. A missing marker, or trailing text like "5 枚", makes
 * the parse fail and returns the label unchanged.
 */
private fun wheelLabel(prize: LuckyPrize): String {
    val qty = prize.label
        .substringAfter("银元 ×", missingDelimiterValue = "")
        .replace(",", "")
        .trim()
        .toLongOrNull()
    return when {
        qty != null -> "银元 × ${qty.formatNumber()}"
        else -> prize.label
    }
}

private fun fittedLabelSize(paint: Paint, label: String, maxWidth: Float, maxSize: Float): Float {
    // This leaves the paint at maxSize as a side effect, and the caller then overwrites it with
    // the returned size.
    paint.textSize = maxSize
    val measured = paint.measureText(label)
    // The size shrinks in proportion to the overflow: with a maxSize of 30, a measured width of
    // 200 and a maxWidth of 150, it becomes 22.5. An empty label measures 0 and keeps maxSize.
    return if (measured <= maxWidth || measured <= 0f) maxSize else maxSize * maxWidth / measured
}
