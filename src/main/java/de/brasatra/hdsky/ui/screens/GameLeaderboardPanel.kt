/*
 * Draws game leaderboards in Compose: a compact top-three preview card and a full section that
 * switches between today's board and the overall board. Both entry points get their board pair
 * from the snapshot through pairFor. Each row's count text and amount come from leaderboardMetric,
 * so the per-game choices are made in those two `when` blocks. The full section keeps its tab
 * choice in remembered state keyed on the game kind. Both row styles share RankBadge, and the full
 * rows also show a colored initial from BoxAvatar.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.foundation.layout.RowScope

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameLeaderboardPair
import de.brasatra.hdsky.model.GameLeaderboardRow
import de.brasatra.hdsky.model.GameLeaderboardSnapshot
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.tv.tvClickable

/**
 * The preview always shows the pair's total board, never today's, and cuts it to the first three
 * rows. Each rank is the row's list position plus one, because no code here sorts the rows.
 */
@Composable
fun GameLeaderboardPreview(
    kind: GameKind,
    snapshot: GameLeaderboardSnapshot,
    modifier: Modifier = Modifier,
) {
    val pair = pairFor(kind, snapshot)
    val board = pair.total
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(17.dp),
        color = HDSkyBackground.copy(alpha = 0.42f),
        border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.25f)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            SectionTitle(
                title = "总榜 TOP3",
                subtitle = "复用 TG 榜单口径",
                badge = "查看全部 ›",
            )
            // With no rows, a single sync message takes the place of the rows.
            if (board.rows.isEmpty()) {
                Text("排行榜同步中，暂不显示占位数据", color = HDSkyMuted, fontSize = 11.sp)
            } else {
                board.rows.take(3).forEachIndexed { index, row ->
                    LeaderboardCompactRow(kind = kind, rank = index + 1, row = row)
                }
            }
        }
    }
}

@Composable
fun GameLeaderboardSection(
    kind: GameKind,
    snapshot: GameLeaderboardSnapshot,
) {
    val pair = pairFor(kind, snapshot)
    // Keying remember on kind discards the choice when the game changes, so every game opens on
    // today's board (false) and the tab does not carry over from the previous game.
    var totalSelected by remember(kind) { mutableStateOf(false) }
    // The board is picked again on every recomposition, so a tap that flips totalSelected swaps
    // both the rows and the badge in one pass.
    val board = if (totalSelected) pair.total else pair.today
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = HDSkyPanelSoft.copy(alpha = 0.90f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.72f)),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            SectionTitle(
                title = "${gameName(kind)}排行榜",
                subtitle = "数据来自 VPS TG 榜单服务",
                badge = board.label.ifBlank { if (totalSelected) "总榜" else "今日榜" },
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(13.dp))
                    .background(HDSkyBackground.copy(alpha = 0.40f))
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // The two tabs share one flag: the second argument marks which tab is selected,
                // and each click sets the flag instead of toggling it, so a repeated tap on the
                // active tab changes nothing.
                LeaderboardTab("今日榜", !totalSelected) { totalSelected = false }
                LeaderboardTab("总榜", totalSelected) { totalSelected = true }
            }
            if (board.rows.isEmpty()) {
                Text("暂无可展示的榜单数据", color = HDSkyMuted, fontSize = 12.sp)
            } else {
                // At most ten rows are drawn. The footer uses coerceAtMost(10) to report the same
                // number, so 14 rows give a count of 10 and 6 rows give 6.
                board.rows.take(10).forEachIndexed { index, row ->
                    LeaderboardRow(kind = kind, rank = index + 1, row = row)
                }
                Text(
                    text = "已展示 ${board.rows.size.coerceAtMost(10)} 名用户 · 结算后自动同步",
                    color = HDSkyMuted,
                    fontSize = 10.sp,
                )
            }
        }
    }
}

/**
 * The tab is written as a RowScope extension so that weight(1f) is available, which gives the two
 * tabs equal widths inside the selector row.
 */
@Composable
private fun RowScope.LeaderboardTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .weight(1f)
            .tvClickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) HDSkyCyan.copy(alpha = 0.20f) else Color.Transparent,
        border = if (selected) BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.65f)) else null,
    ) {
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            color = if (selected) HDSkyCyan else HDSkyMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The label takes the remaining width through weight and is cut to one ellipsized line, which
 * keeps the count and amount texts visible when a name is long.
 */
@Composable
private fun LeaderboardCompactRow(
    kind: GameKind,
    rank: Int,
    row: GameLeaderboardRow,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        RankBadge(rank)
        Text(
            text = row.label,
            modifier = Modifier.weight(1f),
            color = HDSkyText,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // leaderboardMetric is called once per Text. The first value is the count text and the
        // second is the signed amount.
        Text(leaderboardMetric(kind, row).first, color = HDSkyMuted, fontSize = 11.sp)
        Text(
            text = leaderboardMetric(kind, row).second,
            color = HDSkyGold,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The full row adds a bordered card and an avatar to the compact layout, and it puts the count
 * text under the name.
 */
@Composable
private fun LeaderboardRow(
    kind: GameKind,
    rank: Int,
    row: GameLeaderboardRow,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = HDSkyBackground.copy(alpha = 0.35f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.52f)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 11.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            RankBadge(rank)
            BoxAvatar(row.label)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = row.label,
                    color = HDSkyText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(leaderboardMetric(kind, row).first, color = HDSkyMuted, fontSize = 11.sp)
            }
            Text(
                text = leaderboardMetric(kind, row).second,
                color = HDSkyGold,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

@Composable
private fun RankBadge(rank: Int) {
    // Only ranks 1 to 3 get their own colors. Every other rank, including any rank over 3, uses
    // the muted color.
    val color = when (rank) {
        1 -> HDSkyGold
        2 -> Color(0xFFC5D3DD)
        3 -> Color(0xFFE6A46A)
        else -> HDSkyMuted
    }
    Text(
        text = rank.toString(),
        modifier = Modifier
            .size(27.dp)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.15f))
            .padding(top = 5.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun BoxAvatar(label: String) {
    // Non-negative hash picks a stable palette color per name.
    val index = (label.hashCode() and 0x7fffffff) % 4
    // A worked value: a hashCode of -7 masks to 2147483641, and 2147483641 % 4 is 1, which picks
    // the second palette entry.
    val palette = listOf(HDSkyCyan, HDSkyGold, Color(0xFFB6A5FF), Color(0xFF8EE0BF))
    // The masked remainder is always 0 to 3 and the palette has four entries, so the getOrElse
    // fallback is never used.
    val color = palette.getOrElse(index) { HDSkyCyan }
    // An empty label shows "?" instead of an initial.
    val initial = label.firstOrNull()?.toString() ?: "?"
    Text(
        text = initial,
        modifier = Modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.20f))
            .padding(top = 5.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

/**
 * SHOWHAND and HORSE get a freshly built default pair and not snapshot data. This `when` has no
 * else branch, so a new GameKind constant will not compile until it is given a branch here.
 */
private fun pairFor(kind: GameKind, snapshot: GameLeaderboardSnapshot): GameLeaderboardPair = when (kind) {
    GameKind.ZHAJINHUA -> snapshot.zhajinhua
    GameKind.SHOWHAND -> GameLeaderboardPair()
    GameKind.TENHALF -> snapshot.tenhalf
    GameKind.LUCKY -> snapshot.lucky
    GameKind.HORSE -> GameLeaderboardPair()
}

/**
 * Zero and positive values get a "+" before the formatted text. Negative values get no prefix
 * added and show whatever formatNumber returns.
 */
private fun signedAmount(value: Long): String {
    val text = formatNumber(value)
    return if (value >= 0) "+$text" else text
}

/**
 * Returns the count text and the amount text for one row. LUCKY counts spins and always prefixes
 * "+" to silverGain whatever its sign, while HORSE has an empty count text.
 */
private fun leaderboardMetric(kind: GameKind, row: GameLeaderboardRow): Pair<String, String> =
    when (kind) {
        GameKind.ZHAJINHUA -> "${row.games} 局" to signedAmount(row.netAmount)
        GameKind.SHOWHAND -> "${row.games} 局" to signedAmount(row.netAmount)
        GameKind.TENHALF -> "${row.wins} 胜" to signedAmount(row.netAmount)
        GameKind.LUCKY -> "${row.spins} 抽" to "+" + formatNumber(row.silverGain)
        GameKind.HORSE -> "" to signedAmount(row.netAmount)
    }
