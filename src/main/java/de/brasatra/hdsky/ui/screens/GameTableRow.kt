/*
 * Renders one row in a list of game tables. It shows a circular round badge, the round id, the
 * ante, the seat count, the pot and the phase, and ends with one action button. The caller
 * supplies every value and the click handler, and the row keeps no state of its own. The
 * `selected` flag picks the gold or cyan accent used by the border, the badge and the title. The
 * `action` string picks both the button label and the button style, so both `when` blocks must
 * accept the same action strings.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.StatusPill
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedButton

/**
 * Only the trailing button calls `onClick`, because the outer Surface has no click handler. Each
 * of the four button branches passes the same handler, so the caller must tell actions apart from
 * its own knowledge of the row.
 */
@Composable
fun GameTableRow(
    roundId: Long,
    phase: String,
    ante: Long,
    players: Int,
    maxPlayers: Int,
    pot: Long,
    selected: Boolean,
    action: String,
    joinedTableCount: Int,
    onClick: () -> Unit,
) {
    // Must use the same action strings as the button `when` below. A "joined" row shows the
    // current-round label when it is selected, or when at most one table is joined and there is
    // nothing to switch to. Any other joined row offers a switch. Unknown actions fall to `else`.
    val buttonLabel = when (action) {
        "joined" -> if (selected || joinedTableCount <= 1) "当前局" else "切换"
        "join" -> "报名"
        "spectate" -> "观战"
        else -> if (selected) "当前局" else "进入"
    }
    // The accent is computed once so the badge fill, badge border, badge text and row border
    // always agree for a given `selected` value.
    val accent = if (selected) HDSkyGold else HDSkyCyan
    // A selected row draws its border in the accent at 0.65 alpha, and any other row uses the line
    // color at 0.72 alpha.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanelSoft.copy(alpha = 0.82f),
        border = BorderStroke(
            width = 1.dp,
            color = if (selected) accent.copy(alpha = 0.65f) else HDSkyLine.copy(alpha = 0.72f),
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            // The 38dp box is clipped to a circle before the 1dp padding, so the inner circular
            // surface and its border sit inside the clipped area.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .padding(1.dp),
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    shape = CircleShape,
                    color = accent.copy(alpha = 0.13f),
                    border = BorderStroke(1.dp, accent.copy(alpha = 0.45f)),
                ) {
                    // The badge gets the same accent as the surrounding circle, so its text
                    // changes color together with the border.
                    RoundBadge(roundId, accent)
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The current pill follows the title only when `selected` is true, so unselected
                // rows carry no pill.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text(
                        text = "牌桌 #$roundId",
                        color = if (selected) HDSkyGold else HDSkyText,
                        fontWeight = FontWeight.Bold,
                    )
                    if (selected) {
                        StatusPill(text = "当前", color = HDSkyGold)
                    }
                }
                // The seat counts are printed exactly as given, for example players 3 and
                // maxPlayers 6 read 3/6. The ante goes through the same `formatNumber` helper as
                // the pot.
                Text(
                    text = "底注 ${formatNumber(ante)} · $players/$maxPlayers 人",
                    color = HDSkyMuted,
                    fontSize = 12.sp,
                )
                // `phase` is shown verbatim after the formatted pot, so the caller decides its
                // wording.
                Text(
                    text = "奖池 ${formatNumber(pot)} · $phase",
                    color = HDSkyMuted,
                    fontSize = 12.sp,
                )
            }
            // "joined" gives a filled mint button and "join" a filled cyan one. "spectate" gives a
            // gold outlined button, and anything else a default outlined one. For example, action
            // "joined" with selected false and joinedTableCount 2 gives a mint button with the
            // switch label.
            when (action) {
                "joined" -> TvButton(
                    onClick = onClick,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyMint, contentColor = HDSkyBackground),
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) { Text(buttonLabel) }

                "join" -> TvButton(
                    onClick = onClick,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan, contentColor = HDSkyBackground),
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) { Text(buttonLabel) }

                "spectate" -> TvOutlinedButton(
                    onClick = onClick,
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = HDSkyGold.copy(alpha = 0.12f),
                        contentColor = HDSkyGold,
                    ),
                    border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.82f)),
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) { Text(buttonLabel) }

                else -> TvOutlinedButton(
                    onClick = onClick,
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) { Text(buttonLabel) }
            }
        }
    }
}

/**
 * Stacks a small "#" above the round id, both in the accent color and heavy weight, so they fit
 * inside the 38dp circle.
 */
@Composable
private fun RoundBadge(roundId: Long, accent: Color) {
    // Zero spacing keeps the two text lines touching, so the small badge height holds both lines.
    Column(
        modifier = Modifier.padding(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        Text("#", color = accent, fontSize = 7.sp, fontWeight = FontWeight.Black)
        Text(roundId.toString(), color = accent, fontSize = 10.sp, fontWeight = FontWeight.Black)
    }
}
