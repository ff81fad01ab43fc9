/*
 * Renders the mini app's two navigation strips: a two-tab bar that switches between
 * MiniAppSection.GAMES and CHAT, and a game picker that lists every GameKind above a summary row
 * for the chosen game. Neither keeps its own state. The caller passes in the current selection,
 * receives taps through onSelect and must recompose with the new value for the highlight to move.
 * The picker chips and the summary row take their label and glyph from the same two when-lookups,
 * so the two always show the same text for a given kind.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.ui.tv.tvClickable

@Composable
fun MiniPrimaryNavigation(
    selected: MiniAppSection,
    onSelect: (MiniAppSection) -> Unit,
) {
    // The bar is translucent, with alpha 0.66 on the background and 0.68 on the border, so
    // whatever lies behind it shows through.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = HDSkyBackground.copy(alpha = 0.66f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.68f)),
    ) {
        Row(
            modifier = Modifier.padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab is highlighted only when it equals the passed section. Both tabs get
            // weight(1f), so they split the row width equally.
            MiniPrimaryItem(
                label = "游戏",
                icon = Icons.Filled.SportsEsports,
                selected = selected == MiniAppSection.GAMES,
                modifier = Modifier.weight(1f),
            ) { onSelect(MiniAppSection.GAMES) }
            MiniPrimaryItem(
                label = "聊天",
                icon = Icons.Filled.ChatBubble,
                selected = selected == MiniAppSection.CHAT,
                modifier = Modifier.weight(1f),
            ) { onSelect(MiniAppSection.CHAT) }
        }
    }
}

/**
 * The caller's modifier comes first in the chain, so the weight it carries applies before the
 * fixed 36dp height and the clip.
 */
@Composable
private fun MiniPrimaryItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(11.dp)
    val selectedBrush = Brush.horizontalGradient(listOf(HDSkyCyan.copy(alpha = 0.32f), HDSkyMint.copy(alpha = 0.16f)))
    // The clip comes before background and tvClickable so that both the highlight and the click
    // area follow the 11dp rounded corners.
    Box(
        modifier = modifier
            .height(36.dp)
            .clip(shape)
            .background(if (selected) selectedBrush else Brush.linearGradient(listOf(Color.Transparent, Color.Transparent)))
            .tvClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = if (selected) HDSkyCyan else HDSkyMuted,
            )
            Spacer(Modifier.width(5.dp))
            Text(
                label,
                color = if (selected) HDSkyText else HDSkyMuted,
                fontSize = 11.sp,
                fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
            )
            // Only the selected tab shows the mint dot. It adds 11dp of width (6dp spacer plus 5dp
            // dot), which the centred content absorbs.
            if (selected) {
                Spacer(Modifier.width(6.dp))
                Box(
                    Modifier
                        .size(5.dp)
                        .background(HDSkyMint, CircleShape),
                )
            }
        }
    }
}

@Composable
fun MiniGameNavigation(
    selected: GameKind,
    onSelect: (GameKind) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // horizontalScroll lets the chips run past the screen width. Adding GameKind entries makes
        // the strip scroll rather than squeeze the chips.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Chips appear in GameKind declaration order, and only the one equal to the selected
            // kind is highlighted.
            GameKind.entries.forEach { item ->
                MiniGameNavigationItem(
                    kind = item,
                    selected = item == selected,
                    onClick = { onSelect(item) },
                )
            }
        }

        // The summary row repeats the selected game's glyph and name, so it changes whenever the
        // caller passes a new selection.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                modifier = Modifier
                    .size(19.dp)
                    .background(HDSkyCyan.copy(alpha = 0.16f), RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(compactGameIcon(selected), color = HDSkyCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(6.dp))
            Text(
                compactGameName(selected),
                color = HDSkyText,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
            // The weighted spacer takes all free width, which pushes the mint dot and the status
            // text to the right edge.
            Spacer(Modifier.weight(1f))
            Box(
                Modifier
                    .size(5.dp)
                    .background(HDSkyMint, CircleShape),
            )
            Spacer(Modifier.width(4.dp))
            Text("状态实时同步", color = HDSkyMuted, fontSize = 9.sp)
        }
    }
}

/**
 * This when has no else branch. A new GameKind entry will not compile until it is given a case
 * here and in compactGameIcon.
 */
private fun compactGameName(kind: GameKind): String = when (kind) {
    GameKind.ZHAJINHUA -> "炸金花"
    GameKind.SHOWHAND -> "梭哈"
    GameKind.TENHALF -> "十点半"
    GameKind.LUCKY -> "幸运轮盘"
    GameKind.HORSE -> "养马"
}

private fun compactGameIcon(kind: GameKind): String = when (kind) {
    GameKind.ZHAJINHUA -> "♠"
    GameKind.SHOWHAND -> "🃏"
    GameKind.TENHALF -> "⑩"
    GameKind.LUCKY -> "✦"
    GameKind.HORSE -> "♞"
}

@Composable
private fun MiniGameNavigationItem(
    kind: GameKind,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The same 10dp shape is used for the clip and for the Surface, so the click area, the fill
    // and the border all share one outline.
    Surface(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .tvClickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) HDSkyCyan.copy(alpha = 0.20f) else HDSkyBackground.copy(alpha = 0.54f),
        border = BorderStroke(1.dp, if (selected) HDSkyCyan.copy(alpha = 0.9f) else HDSkyLine.copy(alpha = 0.7f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                compactGameIcon(kind),
                color = if (selected) HDSkyCyan else HDSkyMuted,
                fontSize = 10.sp,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                compactGameName(kind),
                color = if (selected) HDSkyText else HDSkyMuted,
                fontSize = 10.sp,
                fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
            )
        }
    }
}
