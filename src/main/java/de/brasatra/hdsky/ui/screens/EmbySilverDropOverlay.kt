/*
 * Shows a pressable silver coin over playback at points in the watch time, animates its fall,
 * wobble and fade, and runs claims for it. A loop that ticks once per second adds watch time only
 * while the overlay is enabled and playback is running. When no coin is on screen and the next
 * scheduled point has been reached, the loop spawns a coin. A separate loop removes each coin
 * sixty seconds after it spawns, measured on the elapsed-realtime clock. All per-watch state is
 * remembered against a fresh session id, so a new playback session or item resets it.
 * embySilverDropClaim marks a drop as claiming, awaits the claim result, then either swaps the
 * coin for a rising amount label or reports a failure; the daily limit is shared between spawning
 * and claiming.
 */
package de.brasatra.hdsky.ui.screens

import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.data.EmbySilverDropDailyLimit
import de.brasatra.hdsky.model.EmbySilverDropClaimRequest
import de.brasatra.hdsky.model.EmbySilverDropClaimResult
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.tv.LocalTvSilverDropRemoteAction
import de.brasatra.hdsky.ui.tv.tvClickable
import java.util.UUID
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The drop fades out only during the last three seconds of its sixty-second life.
 */
private const val DROP_FADE_MS = 3_000L
private const val DROP_TICK_MS = 1_000L
private const val DROP_VISIBLE_MS = 60_000L
private const val FALL_DURATION_MS = 1_350
private const val FEEDBACK_DURATION_MS = 760

@Composable
fun EmbySilverDropOverlay(
    enabled: Boolean,
    isPlaying: Boolean,
    playbackSessionId: String,
    itemId: String,
    onClaim: suspend (EmbySilverDropClaimRequest) -> EmbySilverDropClaimResult,
    onFailure: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // A new random id is drawn whenever the playback session or the item changes. Every state
    // below that is keyed on it then starts over.
    val watchSessionId = remember(playbackSessionId, itemId) {
        UUID.randomUUID().toString().replace("-", "")
    }
    val schedule = remember(watchSessionId) { buildEmbySilverDropSchedule() }
    val scope = rememberCoroutineScope()
    val remoteAction = LocalTvSilverDropRemoteAction.current
    val view = LocalView.current
    val context = LocalContext.current
    // This is keyed on the context but built from the application context, so it lives
    // independently of the activity.
    val dailyLimit = remember(context) { EmbySilverDropDailyLimit(context.applicationContext) }
    // Because this is keyed on the session rather than on isPlaying, accumulated watch time
    // survives pauses and effect restarts.
    var activeWatchMs by remember(watchSessionId) { mutableLongStateOf(0L) }
    var nextDropIndex by remember(watchSessionId) { mutableStateOf(0) }
    val activeDropState = remember(watchSessionId) { mutableStateOf<ActiveSilverDrop?>(null) }
    var activeDrop by activeDropState
    var remainingMs by remember(watchSessionId) { mutableLongStateOf(DROP_VISIBLE_MS) }
    val feedbackState = remember(watchSessionId) { mutableStateOf<SilverDropFeedback?>(null) }
    var feedback by feedbackState
    // Each new drop id gets fresh animation values, so a new coin never inherits a previous coin's
    // fall or bob position.
    val fallProgress = remember(activeDrop?.id) { Animatable(0f) }
    val bobProgress = remember(activeDrop?.id) { Animatable(0f) }
    val feedbackProgress = remember(feedback?.id) { Animatable(0f) }

    // The effect restarts whenever enabled, playback or the session changes, and it stays idle
    // unless both flags are true. Each tick spawns at most one drop.
    LaunchedEffect(enabled, isPlaying, watchSessionId) {
        if (!enabled || !isPlaying) return@LaunchedEffect
        while (isActive) {
            delay(DROP_TICK_MS)
            // Watch time is capped at three hours.
            activeWatchMs = (activeWatchMs + DROP_TICK_MS).coerceAtMost(EMBY_SILVER_DROP_WINDOW_MS)
            // Once the daily limit is reached, any visible coin is removed and the loop keeps
            // ticking without spawning new coins.
            if (dailyLimit.reached()) {
                activeDrop = null
                continue
            }
            // The check is >= rather than ==, so a scheduled point that passes while a coin is
            // still visible fires on the first tick after that coin clears.
            if (activeDrop == null && nextDropIndex < schedule.size &&
                activeWatchMs >= schedule[nextDropIndex]
            ) {
                val index = nextDropIndex
                // The index advances as soon as a drop spawns, so an expired or unclaimed drop is
                // never offered again.
                nextDropIndex += 1
                val (x, y) = silverDropPosition(index)
                // The expiry is an absolute elapsed-realtime instant. The countdown therefore
                // keeps running while playback is paused.
                val expiresAt = SystemClock.elapsedRealtime() + DROP_VISIBLE_MS
                activeDrop = ActiveSilverDrop(
                    id = UUID.randomUUID().toString(),
                    index = index,
                    xFraction = x,
                    targetYFraction = y,
                    expiresAtElapsedMs = expiresAt
                )
                remainingMs = DROP_VISIBLE_MS
            }
        }
    }

    LaunchedEffect(enabled) {
        if (!enabled) {
            activeDrop = null
            feedback = null
        }
    }

    // The fall runs once in a child coroutine while the bob repeats forever. Both stop when the
    // drop id changes or the drop becomes null.
    LaunchedEffect(activeDrop?.id) {
        if (activeDrop == null) return@LaunchedEffect
        fallProgress.snapTo(0f)
        bobProgress.snapTo(0f)
        launch {
            fallProgress.animateTo(1f, tween(durationMillis = FALL_DURATION_MS))
        }
        bobProgress.animateTo(
            1f,
            infiniteRepeatable(
                animation = tween(durationMillis = 1_150),
                repeatMode = RepeatMode.Reverse
            )
        )
    }

    // Polls four times a second to update the countdown that drives the fade and the ring.
    LaunchedEffect(activeDrop?.id) {
        val drop = activeDrop ?: return@LaunchedEffect
        while (isActive) {
            val remaining = drop.expiresAtElapsedMs - SystemClock.elapsedRealtime()
            remainingMs = remaining.coerceAtLeast(0L)
            if (remaining <= 0L) {
                // The drop is cleared only if it is still the same one, so a coin that replaced it
                // in the meantime is left alone.
                if (activeDrop?.id == drop.id) activeDrop = null
                break
            }
            delay(250L)
        }
    }

    LaunchedEffect(feedback?.id) {
        val item = feedback ?: return@LaunchedEffect
        feedbackProgress.snapTo(0f)
        feedbackProgress.animateTo(1f, tween(FEEDBACK_DURATION_MS))
        // Clearing only the same feedback id prevents a newer label from being removed by an older
        // animation that finishes late.
        if (feedback?.id == item.id) feedback = null
    }

    // Claiming is part of the key, so the remote handler is re-registered when a claim starts or
    // ends. onDispose clears exactly the action it registered.
    DisposableEffect(remoteAction, activeDrop?.id, activeDrop?.claiming, enabled) {
        val action: (() -> Unit)? = if (enabled && activeDrop != null) {
            embySilverDropAction(activeDropState, view, scope, onFailure, dailyLimit, onClaim, watchSessionId, itemId, feedbackState)
        } else null
        if (action != null) remoteAction?.setClaim(action)
        onDispose { remoteAction?.clearClaim(action) }
    }

    BoxWithConstraints(modifier.fillMaxSize()) {
        // Layouts narrower than 600dp use the smaller coin. The touch area stays about 20dp larger
        // than the drawn coin in both sizes.
        val compact = maxWidth < 600.dp
        val visualSize = if (compact) 44.dp else 54.dp
        val touchSize = if (compact) 64.dp else 74.dp
        val drop = activeDrop
        if (drop != null) {
            val fall = fallProgress.value
            // The sideways drift is zero at the start and end of the fall and peaks at 0.025 of
            // the width at the midpoint. The result is then kept between 10% and 90%.
            val driftX = sin(fall * PI).toFloat() * 0.025f
            val x = (drop.xFraction + driftX).coerceIn(0.10f, 0.90f)
            // The coin starts 8% above the top edge and falls linearly to its target. With a
            // target of 0.40, the coin is at -0.08 + 0.48 × 0.5 = 0.16 halfway through the fall.
            val yFraction = -0.08f + (drop.targetYFraction + 0.08f) * fall
            // Maps the bob from 0..1 to -1..1, so the coin sways 4dp up and down around its
            // resting spot.
            val bob = (bobProgress.value * 2f) - 1f
            // Grows from 0 to 1 during the last DROP_FADE_MS before the drop expires.
            val fade = ((DROP_FADE_MS - remainingMs).toFloat() /
                DROP_FADE_MS).coerceIn(0f, 1f)
            Box(
                modifier = Modifier
                    .offset(
                        x = maxWidth * x - touchSize / 2,
                        y = maxHeight * yFraction - touchSize / 2 + 4.dp * bob
                    )
                    .size(touchSize)
                    .graphicsLayer {
                        // With a full bob of ±1, the wobble is ±0.055. That gives a rotation of
                        // about ±2.5° and a squash of 1.055 by 0.945.
                        val wobble = bob * 0.055f
                        rotationZ = wobble * 45f
                        scaleX = 1f + wobble
                        scaleY = 1f - wobble
                        alpha = 1f - fade
                    }
                    .shadow(elevation = 10.dp, shape = CircleShape)
                    .semantics {
                        role = Role.Button
                        contentDescription = "摇晃的游戏币，点击以上键领取银元"
                    }
                    .tvClickable(
                        enabled = !drop.claiming,
                        role = Role.Button,
                        onClick = embySilverDropClaimAction(
                            drop, view, scope, activeDropState, onFailure, dailyLimit, onClaim, watchSessionId, itemId, feedbackState
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                SilverCoinGlyph(
                    modifier = Modifier.size(visualSize),
                    remainingFraction = (remainingMs.toFloat() / DROP_VISIBLE_MS).coerceIn(0f, 1f)
                )
            }
        }
        val currentFeedback = feedback
        if (currentFeedback != null) {
            val progress = feedbackProgress.value
            // The label starts 0.10 above the spot where the coin was claimed and rises another
            // 0.04 as the animation runs. For a spot at 0.40, it moves from 0.30 to 0.26.
            val y = currentFeedback.yFraction - 0.10f - progress * 0.04f
            SilverDropFeedback(
                text = "+${formatNumber(currentFeedback.amount)} 银元",
                progress = progress,
                modifier = Modifier.offset(
                    x = maxWidth * currentFeedback.xFraction - 70.dp,
                    y = maxHeight * y - 20.dp
                )
            )
        }
    }
}

/**
 * Claims [drop] for the overlay's watch session: the coin shows as claiming until the portal answers, a credited
 * drop turns into the feedback label, any other answer marks the daily limit reached.
 */
internal fun embySilverDropClaim(
    view: View,
    scope: CoroutineScope,
    activeDrop: MutableState<ActiveSilverDrop?>,
    onFailure: (String) -> Unit,
    dailyLimit: EmbySilverDropDailyLimit?,
    onClaim: suspend (EmbySilverDropClaimRequest) -> EmbySilverDropClaimResult,
    watchSessionId: String,
    itemId: String,
    feedback: MutableState<SilverDropFeedback?>,
    drop: ActiveSilverDrop,
) {
    // Checks the flag on the passed snapshot so that repeated presses on a coin that is already
    // claiming do nothing.
    if (drop.claiming) return
    view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
    // The claiming copy is published before the request starts, which disables the click target
    // and changes the remote handler key.
    activeDrop.value = drop.copy(claiming = true)
    scope.launch {
        // Cancellation when the composition leaves is passed on, not shown as a failure.
        val outcome = runCatching {
            onClaim(
                EmbySilverDropClaimRequest(
                    dropId = drop.id,
                    watchSessionId = watchSessionId,
                    dropIndex = drop.index,
                    itemId = itemId
                )
            )
        }
        // runCatching also catches coroutine cancellation, so the cancellation is rethrown here
        // instead of being reported through onFailure.
        outcome.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        val result = outcome.getOrNull()
        // A null result means onClaim threw. The coin is restored to claimable only if it is still
        // the active drop, and a non-blank exception message is preferred over the default text.
        if (result == null) {
            if (activeDrop.value?.id == drop.id) activeDrop.value = drop.copy(claiming = false)
            onFailure(
                outcome.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
                    ?: "银元领取失败，请重试"
            )
            return@launch
        }
        // Only a credited, positive amount counts as success. The feedback reuses the drop id and
        // the coin's final position.
        if (result.claimed && result.amount > 0L) {
            activeDrop.value = null
            feedback.value = SilverDropFeedback(
                id = drop.id,
                amount = result.amount,
                xFraction = drop.xFraction,
                yFraction = drop.targetYFraction
            )
        } else {
            if (activeDrop.value?.id == drop.id) activeDrop.value = null
            dailyLimit?.markReached()
            onFailure("今日已满额")
        }
    }
}

@Composable
private fun SilverCoinGlyph(
    modifier: Modifier,
    remainingFraction: Float
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // All geometry scales with the shorter side, so the coin stays round in a non-square
            // box.
            val side = size.minDimension
            val center = Offset(size.width / 2f, size.height / 2f)
            val radius = side * 0.39f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFFF5FAFF),
                        Color(0xFFB7C9D7),
                        Color(0xFF718696)
                    ),
                    center = Offset(side * 0.34f, side * 0.25f),
                    radius = side * 0.72f
                ),
                radius = radius,
                center = center
            )
            drawCircle(
                color = Color(0xFF526A7C),
                radius = radius,
                style = Stroke(width = side * 0.045f)
            )
            drawCircle(
                color = Color(0xFFDCE8F0),
                radius = radius * 0.78f,
                style = Stroke(width = side * 0.035f)
            )
            // The arc starts at 12 o'clock and sweeps clockwise in proportion to
            // remainingFraction.
            drawArc(
                color = Color(0xFFF2FBFF),
                startAngle = -90f,
                sweepAngle = 360f * remainingFraction,
                useCenter = false,
                topLeft = Offset(side * 0.08f, side * 0.08f),
                size = Size(side * 0.84f, side * 0.84f),
                style = Stroke(width = side * 0.035f, cap = StrokeCap.Round)
            )
            // The two short white strokes near opposite corners form the coin's highlights.
            val glint = side * 0.12f
            drawLine(
                color = Color.White.copy(alpha = 0.85f),
                start = Offset(side * 0.26f, side * 0.18f),
                end = Offset(side * 0.26f + glint, side * 0.18f - glint * 0.25f),
                strokeWidth = side * 0.035f,
                cap = StrokeCap.Round
            )
            drawLine(
                color = Color.White.copy(alpha = 0.55f),
                start = Offset(side * 0.76f, side * 0.72f),
                end = Offset(side * 0.76f + glint * 0.7f, side * 0.72f + glint * 0.2f),
                strokeWidth = side * 0.025f,
                cap = StrokeCap.Round
            )
        }
        Text(
            text = "银",
            color = Color(0xFF2D475A),
            fontSize = 17.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

@Composable
private fun SilverDropFeedback(
    text: String,
    progress: Float,
    modifier: Modifier = Modifier
) {
    // The whole burst fades linearly, so it is fully transparent when progress reaches 1.
    Box(
        modifier = modifier
            .size(140.dp)
            .alpha(1f - progress),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.size(94.dp)) {
            // The rays spread from 26% to 44% of the canvas size as progress goes from 0 to 1.
            val radius = size.minDimension * (0.26f + progress * 0.18f)
            // Six rays are placed 60° apart, each 8 pixels long starting at the current radius.
            repeat(6) { index ->
                val angle = (Math.PI / 3.0 * index).toFloat()
                val inner = Offset(
                    size.width / 2f + cos(angle) * radius,
                    size.height / 2f + sin(angle) * radius
                )
                val outer = Offset(
                    size.width / 2f + cos(angle) * (radius + 8f),
                    size.height / 2f + sin(angle) * (radius + 8f)
                )
                drawLine(
                    color = Color(0xFFDCE8F0).copy(alpha = 1f - progress),
                    start = inner,
                    end = outer,
                    strokeWidth = 2.5f,
                    cap = StrokeCap.Round
                )
            }
        }
        Surface(
            modifier = Modifier.align(Alignment.Center),
            shape = RoundedCornerShape(999.dp),
            color = Color(0xE61A2A3A),
            shadowElevation = 4.dp
        ) {
            Text(
                text = text,
                modifier = Modifier.offset(y = (-progress * 18).dp),
                color = HDSkyText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

// Seeded by the drop index so each drop always lands at the same spot.
private fun silverDropPosition(index: Int): Pair<Float, Float> {
    // Different indices give different seeds. The results fall within x 0.16–0.84 and y 0.24–0.58,
    // which keeps coins away from the screen edges.
    val random = Random(index * 7_919 + 31)
    val x = 0.16f + random.nextFloat() * 0.68f
    val y = 0.24f + random.nextFloat() * 0.34f
    return x to y
}
