/*
 * Paints a placeholder poster card from a media item type string. The type is first mapped to a
 * short Chinese category label. A composable then draws a rounded gradient card with a line-drawn
 * icon in the centre and that label in a pill at the top-right corner. The same label feeds the
 * accessibility description, so screen readers hear the category shown on the badge. The card's
 * size comes from the caller's modifier; only the icon has a fixed size.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Matching is case-insensitive because lowercase() uses the root locale, so "Movie" and "MOVIE"
 * both match regardless of device locale; any unlisted type falls through to the generic else
 * label.
 */
internal fun fallbackPosterLabel(type: String): String = when (type.lowercase()) {
    "movie" -> "电影"
    "episode", "series", "season" -> "剧集"
    "audio", "musicalbum", "musicartist" -> "音乐"
    "folder", "collectionfolder", "playlist", "genre" -> "媒体库"
    "boxset" -> "合集"
    else -> "影视"
}

@Composable
internal fun EmbyFallbackPoster(
    type: String,
    modifier: Modifier = Modifier
) {
    val label = fallbackPosterLabel(type)
    // One accent colour drives the border (at 12% alpha), the icon strokes and the badge
    // background.
    val accent = Color(0xFF75D8E9)
    // Clipping before the background keeps the gradient's corners inside the same 12 dp shape the
    // border traces.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF0B1B28), Color(0xFF285565))
                )
            )
            .border(1.dp, accent.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .semantics { contentDescription = "$label 默认海报" },
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(
            modifier = Modifier
                .align(Alignment.Center)
                .size(42.dp)
        ) {
            // Stroke width scales with the canvas: at 42 dp it is about 3.4 dp. It also serves as
            // the rectangle's corner radius.
            val stroke = size.width * 0.08f
            // The upper bar spans 36% of the width and the lower one 54%, both centred.
            drawLine(
                accent,
                Offset(size.width * 0.32f, size.height * 0.12f),
                Offset(size.width * 0.68f, size.height * 0.12f),
                stroke,
                cap = StrokeCap.Round
            )
            drawLine(
                accent,
                Offset(size.width * 0.23f, size.height * 0.24f),
                Offset(size.width * 0.77f, size.height * 0.24f),
                stroke,
                cap = StrokeCap.Round
            )
            // The rectangle runs from 14% to 86% of the width, so it is centred, and from 38% to
            // 90% of the height.
            drawRoundRect(
                accent,
                topLeft = Offset(size.width * 0.14f, size.height * 0.38f),
                size = Size(size.width * 0.72f, size.height * 0.52f),
                cornerRadius = CornerRadius(stroke),
                style = Stroke(stroke)
            )
        }
        // The first padding sets the badge 8 dp in from the card edge, the second pads text inside
        // the pill, and RoundedCornerShape(50) means 50 percent, giving fully rounded ends.
        Text(
            label,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .background(accent, RoundedCornerShape(50))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color(0xFF092331),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
