/*
 * Gives TV screens D-pad focus handling: a modifier draws a layered rounded highlight while its
 * element is focused and reports each focus gain to TvInteractionBudget. A clickable variant puts
 * that highlight before the click handling. A scope container keeps pulling focus into its content
 * until something inside holds it. The ring builds on the modifier from tvRestoreFocus, and the
 * scope waits for LocalTvContentActive before it starts requesting focus.
 */
package de.brasatra.hdsky.ui.tv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.data.TvInteractionBudget
import de.brasatra.hdsky.ui.HDSkyCyan

import kotlinx.coroutines.delay

/** Fokusrahmen für die D-Pad-Navigation. */
fun Modifier.tvFocusRing(): Modifier = composed {
    // Each element gets its own flag through composed; the draw block reads it, so a focus change
    // triggers a redraw.
    var focused by remember { mutableStateOf(false) }
    val focusColor = HDSkyCyan
    val restore = tvRestoreFocus()
    restore
        .onFocusChanged {
            focused = it.isFocused
            if (it.isFocused) TvInteractionBudget.noteFocus()
        }
        .drawWithContent {
            drawContent()
            // Content draws first, so the highlight overlays it.
            if (focused) {
                val strokeWidth = 2.dp.toPx()
                // The inset equals the 2dp stroke. At density 2 a 100px-wide element gets a 4px
                // inset and a 92px width; coerceAtLeast keeps the size at zero for elements
                // narrower than twice the inset.
                val inset = strokeWidth
                val width = (size.width - 2 * inset).coerceAtLeast(0f)
                val height = (size.height - 2 * inset).coerceAtLeast(0f)

                // Three passes in this order: a 12% cyan fill, a 3dp white outline, then a 1.5dp
                // cyan stroke drawn on top of the white one.
                drawRoundRect(
                    color = focusColor.copy(alpha = 0.12f),
                    topLeft = Offset(inset, inset),
                    size = Size(width, height),
                    cornerRadius = CornerRadius(12.dp.toPx()),
                )
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(inset, inset),
                    size = Size(width, height),
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    style = Stroke(width = 3.dp.toPx()),
                )
                drawRoundRect(
                    color = focusColor,
                    topLeft = Offset(inset, inset),
                    size = Size(width, height),
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    style = Stroke(width = 1.5.dp.toPx()),
                )
            }
        }
}

/**
 * TV-Klickelement: Fokusrahmen + D-Pad-Steuerung.
 */
fun Modifier.tvClickable(
    enabled: Boolean = true,
    onClickLabel: String? = null,
    role: Role? = null,
    onClick: () -> Unit,
): Modifier = tvFocusRing()
    .clickable(
        enabled = enabled,
        onClickLabel = onClickLabel,
        role = role,
        onClick = onClick,
    )

/**
 * Setzt den ersten Fokus auf den Inhalt, sobald [key] wechselt und der Inhalt aktiv ist,
 * solange noch kein Element darin den Fokus hat.
 */
@Composable
fun TvInitialFocusScope(
    key: Any?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val requester = remember { FocusRequester() }
    var focusGiven by remember { mutableStateOf(false) }
    val contentActive = LocalTvContentActive.current

    // Keyed on both values, so the retries restart whenever key changes or the content becomes
    // active.
    LaunchedEffect(key, contentActive) {
        if (!contentActive || focusGiven) return@LaunchedEffect
        // Up to 12 attempts, each after one frame plus 100ms, so about 1.2s in total. The loop
        // stops early once focusGiven turns true, and runCatching swallows any exception from
        // requestFocus.
        repeat(12) {
            withFrameNanos { }
            if (focusGiven) return@LaunchedEffect
            runCatching { requester.requestFocus() }
            delay(100)
        }
    }

    Box(
        modifier = modifier
            .focusRequester(requester)
            .onFocusChanged { state -> focusGiven = state.hasFocus }
            .focusGroup(),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}
