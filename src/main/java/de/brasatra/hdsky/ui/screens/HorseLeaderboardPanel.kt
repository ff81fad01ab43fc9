/*
 * Renders a leaderboard card of horses. HorseLeaderboardSection takes a list in the order it
 * should be shown, keeps at most the first ten entries, and passes each one with its 1-based rank
 * to HorseLeaderboardRow. That row lays out the rank, the names, a stats line and the win count in
 * one bordered strip. No sorting is done here, so rows keep the caller's order.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.HorseLeaderboardEntry
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.formatNumber

@Composable
fun HorseLeaderboardSection(entries: List<HorseLeaderboardEntry>) {
    SectionCard {
        SectionTitle(
            title = "马匹排行榜",
            subtitle = "复用 TG Horse2 马匹榜 · 按训练、等级和胜场排序",
            badge = "TOP ${entries.size.coerceAtMost(10)}",
        )
        // An empty list shows a single placeholder line instead of rows.
        if (entries.isEmpty()) {
            Text("排行榜同步中，暂时没有可展示的马匹。", color = HDSkyMuted, fontSize = 12.sp)
        } else {
            // forEachIndexed counts from zero, so adding 1 gives the first entry rank 1 and the
            // tenth rank 10.
            entries.take(10).forEachIndexed { index, entry -> HorseLeaderboardRow(index + 1, entry) }
        }
    }
}

@Composable
private fun HorseLeaderboardRow(rank: Int, entry: HorseLeaderboardEntry) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(15.dp),
        color = HDSkyBackground.copy(alpha = .34f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = .58f)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 11.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Ranks 1 to 3 are drawn in gold and every later rank in the muted color.
            Text("$rank", color = if (rank <= 3) HDSkyGold else HDSkyMuted, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            // weight(1f) gives the text column the leftover width, so the win count on the right
            // stays visible. Long names or stats are cut to one line with an ellipsis.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("${entry.horseName} · ${entry.ownerName}", color = HDSkyText, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The suffix is added only when isDead is true. It goes at the end of the line, so
                // it is the first part to be cut off when the line is too long.
                Text(
                    "Lv.${entry.level} · 训练值 ${formatNumber(entry.trainingPoints)} · ${entry.wins}胜/${entry.races}场${if (entry.isDead) " · 已休眠" else ""}",
                    color = HDSkyMuted,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The win count is shown again here as a highlighted figure at the right edge.
            Text("${entry.wins}胜", color = HDSkyCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
