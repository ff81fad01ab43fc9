/*
 * Draws playing cards in Compose, either as a single card or as a hand of overlapping cards laid
 * out left to right in a box of computed width. Each card's left edge sits one step (card width
 * minus overlap) to the right of the previous card's. PlayingCardHand shows real cards, or
 * face-down placeholders when it has none, and can open a gap with a dashed divider after the
 * first card. Each card goes through AnimatedPlayingCard, which drives a 0..1 progress that fades,
 * slides and scales the card in and tilts it about the hand's centre. PlayingCard then paints
 * either CardFace or CardBack.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.GameCard
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold

/**
 * How far each card lies over its left neighbour, per size.
 */
private fun cardOverlap(size: PlayingCardSize): Dp = when (size) {
    PlayingCardSize.MINI -> 7.dp
    PlayingCardSize.TABLE -> 11.dp
    PlayingCardSize.HERO -> 13.dp
}

/**
 * Distance between the left edges of two adjacent cards.
 */
private fun cardStep(size: PlayingCardSize): Dp = size.width - cardOverlap(size)

/**
 * Negative counts count as 0. For 3 cards the width is size.width + 2 * step, so the last card's
 * full width is included.
 */
fun playingCardHandWidth(size: PlayingCardSize, cardCount: Int): Dp {
    val count = cardCount.coerceAtLeast(0)
    if (count == 0) return 0.dp
    return size.width + cardStep(size) * (count - 1)
}

@Composable
fun PlayingCardHand(
    cards: List<GameCard>,
    hiddenCount: Int = 0,
    size: PlayingCardSize = PlayingCardSize.HERO,
    animate: Boolean = false,
    maxCards: Int = 5,
    showHoleDivider: Boolean = false,
    showEmptyLabel: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // maxCards must not be negative, because take and coerceIn throw on a negative bound.
    val visibleCards = cards.take(maxCards)
    // Placeholders are used only when there are no real cards, so real and placeholder cards never
    // mix.
    val fallbackCount = if (visibleCards.isEmpty()) hiddenCount.coerceIn(0, maxCards) else 0
    val cardCount = if (visibleCards.isNotEmpty()) visibleCards.size else fallbackCount
    // A divider needs at least two real cards, so it never appears with placeholders.
    val holeDivider = showHoleDivider && visibleCards.isNotEmpty() && cardCount > 1
    val holeDividerGap = if (holeDivider) 6.dp else 0.dp
    // With nothing to show, either the label or nothing is emitted, and the modifier is applied
    // only to the label box.
    if (cardCount == 0) {
        if (showEmptyLabel) {
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                Text(
                    "等待发牌",
                    color = Color(0xFF8EABB8),
                    fontSize = 10.sp,
                )
            }
        }
        return
    }
    // The width must follow the same layout as cardOffset, so the box ends exactly at the last
    // card's right edge.
    val handWidth = if (holeDivider) {
        splitPlayingCardHandWidth(size, cardCount, holeDividerGap)
    } else {
        playingCardHandWidth(size, cardCount)
    }

    Box(modifier = modifier.width(handWidth).height(size.height), contentAlignment = Alignment.CenterStart) {
        // The count passed here is the number of visible cards, so the tilt is centred on the hand
        // that is actually shown.
        visibleCards.forEachIndexed { index, card ->
            AnimatedPlayingCard(
                card = card,
                faceDown = !card.faceUp,
                size = size,
                index = index,
                count = visibleCards.size,
                animate = animate,
                xOffset = cardOffset(size, index, holeDivider, holeDividerGap),
            )
        }
        // Placeholders always use plain step offsets, which is right because the divider is off
        // whenever they are drawn.
        repeat(fallbackCount) { index ->
            AnimatedPlayingCard(
                card = null,
                faceDown = true,
                size = size,
                index = index,
                count = fallbackCount,
                animate = animate,
                xOffset = cardStep(size) * index,
            )
        }
        // The second card starts at size.width + gap, so x = size.width + gap / 2 puts the line in
        // the middle of the gap. The 3 dp offset and the 6 dp shorter height leave 3 dp free at
        // the top and the bottom.
        if (holeDivider) {
            val hdSkyGold = HDSkyGold
            Canvas(
                modifier = Modifier
                    .offset(x = size.width + holeDividerGap / 2, y = 3.dp)
                    .width(1.dp)
                    .height(size.height - 6.dp),
            ) {
                // This is a dash pattern of 2 dp drawn and 3 dp skipped, starting at phase 0.
                val dash = 2.dp.toPx()
                val gap = 3.dp.toPx()
                // Inside the Canvas, this.size is the canvas's own size in pixels, not the
                // PlayingCardSize parameter.
                drawLine(
                    color = hdSkyGold.copy(alpha = 0.78f),
                    start = Offset(0f, 0f),
                    end = Offset(0f, this.size.height),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, gap), 0f),
                )
            }
        }
    }
}

/**
 * For 3 cards: first card, gap, second card at full width, then one step for the third. That
 * equals cardOffset(2) + size.width.
 */
private fun splitPlayingCardHandWidth(size: PlayingCardSize, count: Int, gap: Dp): Dp {
    if (count <= 0) return 0.dp
    if (count == 1) return size.width
    return size.width + gap + size.width + cardStep(size) * (count - 2)
}

// In a split hand every card after the first is pushed right by the divider gap.
private fun cardOffset(size: PlayingCardSize, index: Int, splitHand: Boolean, gap: Dp): Dp {
    // With the split on, index 1 sits at width + gap and index 2 at width + gap + step.
    return if (splitHand && index != 0) {
        size.width + gap + cardStep(size) * (index - 1)
    } else {
        cardStep(size) * index
    }
}

@Composable
private fun AnimatedPlayingCard(
    card: GameCard?,
    faceDown: Boolean,
    size: PlayingCardSize,
    index: Int,
    count: Int,
    animate: Boolean,
    xOffset: Dp,
) {
    // Keying on the card id and faceDown restarts the animation when a different card or a flip
    // arrives. Starting at 1 when not animating avoids a blank first frame.
    val progress = remember(card?.id, faceDown) { Animatable(if (animate) 0f else 1f) }
    // animate is a key as well, so switching it off snaps an in-flight card straight to its final
    // state.
    LaunchedEffect(card?.id, faceDown, animate) {
        if (!animate) {
            progress.snapTo(1f)
        } else {
            progress.snapTo(0f)
            // Later cards take longer and so finish later: index 0 takes 320 ms and index 4 takes
            // 600 ms.
            progress.animateTo(1f, tween(durationMillis = 320 + index * 70))
        }
    }
    // For 5 cards the centre is 2, so HERO tilts are -8, -4, 0, 4, 8 degrees and other sizes use
    // half of these. A single card gets no tilt.
    val center = (count - 1) / 2f
    val rotate = (index - center) * if (size == PlayingCardSize.HERO) 4f else 2f
    PlayingCard(
        card = card,
        faceDown = faceDown,
        size = size,
        modifier = Modifier
            .offset(x = xOffset)
            .rotate(rotate)
            .graphicsLayer {
                // At progress 0 the card is transparent, shifted 70 px up and 45 px left, and
                // scaled to 0.78. All of these reach their natural values at 1.
                alpha = progress.value
                translationY = (1f - progress.value) * -70f
                translationX = (1f - progress.value) * -45f
                scaleX = 0.78f + progress.value * 0.22f
                scaleY = 0.78f + progress.value * 0.22f
            },
    )
}

@Composable
fun PlayingCard(
    card: GameCard?,
    faceDown: Boolean,
    size: PlayingCardSize,
    modifier: Modifier = Modifier,
) {
    // A null card is never red and uses the dark ink. Either the color field or the suit can make
    // a card red.
    val isRed = card?.color == "red" || card?.suit == "heart" || card?.suit == "diamond"
    val ink = if (isRed) Color(0xFFC73950) else Color(0xFF17232B)
    // Face-down cards get a dark fill with a cyan border, and face-up cards get a cream fill with
    // a grey border. MINI cards cast a smaller shadow.
    Surface(
        modifier = modifier.size(size.width, size.height),
        shape = RoundedCornerShape(size.corner),
        color = if (faceDown) Color(0xFF0B3346) else Color(0xFFFFFDF7),
        shadowElevation = if (size == PlayingCardSize.MINI) 2.dp else 6.dp,
        border = BorderStroke(1.dp, if (faceDown) HDSkyCyan.copy(alpha = 0.62f) else Color(0xFFCCD0CB)),
    ) {
        if (faceDown) {
            CardBack(size = size)
        } else {
            // A null card shown face up draws empty text with only the frame.
            CardFace(card = card, ink = ink, size = size)
        }
    }
}

@Composable
private fun CardFace(card: GameCard?, ink: Color, size: PlayingCardSize) {
    val padding = if (size == PlayingCardSize.MINI) 2.dp else 4.dp
    val cornerFontSize = when (size) {
        PlayingCardSize.MINI -> 7.sp
        PlayingCardSize.TABLE -> 12.sp
        PlayingCardSize.HERO -> 15.sp
    }
    val centerFontSize = when (size) {
        PlayingCardSize.MINI -> 13.sp
        PlayingCardSize.TABLE -> 23.sp
        PlayingCardSize.HERO -> 31.sp
    }
    // The top-left corner stacks the rank above the symbol, and MINI leaves out the symbol.
    Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.align(Alignment.TopStart), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                card?.rank.orEmpty(),
                color = ink,
                fontSize = cornerFontSize,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = androidx.compose.ui.text.font.FontFamily.Serif,
            )
            if (size != PlayingCardSize.MINI) {
                Text(card?.symbol.orEmpty(), color = ink, fontSize = cornerFontSize)
            }
        }
        // The large suit symbol sits in the card's centre.
        Text(card?.symbol.orEmpty(), color = ink, fontSize = centerFontSize, modifier = Modifier.align(Alignment.Center))
        // Only HERO cards get a mirrored bottom-right corner, rotated 180° like a printed card.
        if (size == PlayingCardSize.HERO) {
            Column(
                modifier = Modifier.align(Alignment.BottomEnd).rotate(180f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    card?.rank.orEmpty(),
                    color = ink,
                    fontSize = cornerFontSize,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Serif,
                )
                Text(card?.symbol.orEmpty(), color = ink, fontSize = cornerFontSize)
            }
        }
    }
}

@Composable
private fun CardBack(size: PlayingCardSize) {
    // The back is an inset dark panel holding a gold-outlined inner frame with a centred letter.
    // The inset is smaller on MINI.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(if (size == PlayingCardSize.MINI) 3.dp else 5.dp)
            .background(Color(0xFF0F4559), RoundedCornerShape(size.corner)),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            shape = RoundedCornerShape(size.corner),
            color = Color.Transparent,
            border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.62f)),
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "H",
                    color = HDSkyGold,
                    fontSize = if (size == PlayingCardSize.MINI) 8.sp else 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Serif,
                )
            }
        }
    }
}
