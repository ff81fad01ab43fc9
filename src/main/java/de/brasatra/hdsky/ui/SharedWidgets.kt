/*
 * Shared building blocks for the portal pages: a framed section panel, its title row, tinted
 * pills, a round avatar with a letter fallback, and thousands grouping for numbers. They all draw
 * from the same HDSky colour values, so sections look alike wherever they are used.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** A full-width panel that stacks its content, the frame of each section on the portal pages. */
@Composable
fun SectionCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first and fillMaxWidth is added after it, so the panel always
    // asks for the full width.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = HDSkyPanel,
        border = BorderStroke(1.dp, HDSkyLine),
    ) {
        // The content runs in ColumnScope, so children can use weight or align. Children sit 16dp
        // from the border and 10dp apart.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/** A section's title with an optional line under it and an optional pill at the right. */
@Composable
fun SectionTitle(
    title: String,
    subtitle: String = "",
    badge: String = "",
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left over, which pushes the pill to the
        // right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = HDSkyText, style = MaterialTheme.typography.titleMedium)
            // A blank subtitle such as "  " draws nothing rather than an empty line.
            if (subtitle.isNotBlank()) Text(subtitle, color = HDSkyMuted, fontSize = 12.sp)
        }
        // The badge is always tinted cyan. A blank badge leaves no pill.
        if (badge.isNotBlank()) StatusPill(badge, HDSkyCyan)
    }
}

/** A short label in a rounded pill tinted with [color]. */
@Composable
fun StatusPill(text: String, color: Color) {
    // The background and the border share the 50 percent rounded shape, so the pill has fully
    // round ends. The padding comes after them, so it lies inside the tinted area.
    Text(
        text = text,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = Modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(50))
            .border(1.dp, color.copy(alpha = 0.45f), RoundedCornerShape(50))
            .padding(horizontal = 9.dp, vertical = 4.dp),
    )
}

/**
 * A round avatar: the image at [url] (a web address or a local file path), or, while there is none,
 * the first character of [fallbackName].
 */
@Composable
fun UserAvatar(
    url: String?,
    modifier: Modifier,
    fontSize: TextUnit,
    fallbackName: String,
) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(HDSkyPanelSoft),
        contentAlignment = Alignment.Center,
    ) {
        // The letter is drawn first and the image on top, so a drawn image covers it. For example,
        // " alice" shows "a", and a blank name shows "?".
        Text(
            text = fallbackName.trim().firstOrNull()?.toString() ?: "?",
            color = HDSkyCyan,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
        )
        // A null or blank url makes no image request, so only the letter shows.
        if (!url.isNullOrBlank()) {
            // Crop fills the circle without distortion. Until the image is drawn, the letter
            // beneath stays visible.
            AsyncImage(
                model = url,
                contentDescription = "用户头像",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** Groups the thousands with commas: 1500 gives "1,500". */
fun formatNumber(value: Long): String = "%,d".format(value)

/**
 * The extension and the top-level function would both become static formatNumber(long) on the JVM,
 * so this name keeps them apart.
 */
@JvmName("formatNumberOf")
fun Long.formatNumber(): String = formatNumber(this)
