/*
 * Renders a titled list of up to five past game results as cards, where clicking a card opens or
 * closes an inline detail section. GameHistoryPanel holds the only state, the id of the open
 * entry, and gives each HistoryEntryCard an expanded flag and a toggle callback. The card picks
 * its colours and arrow from that flag and, while it is set, nests HistoryEntryDetails to list the
 * entry's detail lines.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameHistoryEntry
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.tvClickable

@Composable
fun GameHistoryPanel(
    entries: List<GameHistoryEntry>,
    title: String = "最近结算",
) {
    // Holds the id of the open card, and rememberSaveable keeps it when the screen is recreated,
    // for example on rotation. It is not reset when entries changes, so if that entry drops out of
    // the first five, no card shows as open.
    val expandedId = rememberSaveable { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(title, color = HDSkyCyan, fontWeight = FontWeight.Bold)
            // The hint appears only when there is at least one card to click.
            if (entries.isNotEmpty()) {
                Text("点击单局查看详情", color = HDSkyMuted, fontSize = 11.sp)
            }
        }
        if (entries.isEmpty()) {
            Text("暂无历史结算", color = HDSkyMuted)
        } else {
            // Only the first five entries get cards, and a shorter list shows them all. Clicking
            // the open card clears the id and clicking any other card replaces it, so one card is
            // open at a time. Entries that share an id open and close together.
            entries.take(5).forEach { item ->
                HistoryEntryCard(
                    entry = item,
                    expanded = expandedId.value == item.id,
                    onClick = { expandedId.value = if (expandedId.value == item.id) "" else item.id },
                )
            }
        }
    }
}

@Composable
private fun HistoryEntryCard(
    entry: GameHistoryEntry,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    // An expanded card gets a faint gold fill and a stronger gold border, while a collapsed one
    // gets a mostly opaque panel fill and a line-coloured border.
    val containerColor = if (expanded) {
        HDSkyGold.copy(alpha = 0.10f)
    } else {
        HDSkyPanelSoft.copy(alpha = 0.72f)
    }
    val borderColor = if (expanded) {
        HDSkyGold.copy(alpha = 0.48f)
    } else {
        HDSkyLine.copy(alpha = 0.68f)
    }
    // The whole card surface is the click target, so the toggle works from anywhere on it,
    // including the open detail area.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .tvClickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = containerColor,
        border = BorderStroke(1.dp, borderColor),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 13.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // weight(1f) gives the text column the width left after the arrow, so a long title
                // is cut off with an ellipsis instead of pushing the arrow out of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        entry.title,
                        color = if (expanded) HDSkyGold else HDSkyText,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        entry.summary,
                        color = HDSkyMuted,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The arrow glyph follows the expanded flag, so it shows whether the card is open.
                Text(if (expanded) "⌃" else "›", color = HDSkyCyan, fontSize = 24.sp)
            }
            // The details are composed only while the card is expanded, so a collapsed card does
            // no detail work.
            if (expanded) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = HDSkyBackground.copy(alpha = 0.42f),
                ) {
                    HistoryEntryDetails(entry = entry)
                }
            }
        }
    }
}

// The entry's detail lines, as the settlement dialog lists them; winner lines in gold.
@Composable
private fun HistoryEntryDetails(entry: GameHistoryEntry) {
    Column(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // When the details list is empty, a placeholder line fills the inset instead of leaving it
        // blank.
        if (entry.details.isEmpty()) Text("暂无更多明细", color = HDSkyMuted, fontSize = 12.sp)
        entry.details.forEach { line ->
            Text(line, color = if (isSettlementWinnerLine(line)) HDSkyGold else HDSkyText, fontSize = 12.sp)
        }
    }
}
