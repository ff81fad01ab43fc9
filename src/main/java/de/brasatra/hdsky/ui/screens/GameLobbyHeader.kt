/*
 * Draws the game lobby strip: a title row with a status pill, then a horizontally scrolling row
 * with one card for each GameKind value. The caller owns the selection: a card counts as selected
 * when its kind equals state.selectedGame, and tapping it only reports that kind through
 * onSelectGame. Helper functions turn PortalUiState into the pill and card labels. Only the
 * selected card shows live figures; every other card shows the same fixed prompt.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.StatusPill
import de.brasatra.hdsky.ui.tv.tvClickable

// Compact horizontal game lobby: tap a card to select a game.

@Composable
fun GameLobbyHeader(
    state: PortalUiState,
    onSelectGame: (GameKind) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("选择游戏", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = HDSkyText)
                Text("一处加入，TG、网页与 APP 同步", color = HDSkyMuted, fontSize = 11.sp)
            }
            // Text and color come from separate helpers. Both treat tables marked "joined" or
            // selfJoined as the player's own play, so the gold color appears exactly when the
            // label is not the default one.
            StatusPill(lobbyStatus(state), lobbyStatusColor(state))
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Cards follow GameKind declaration order. Each onClick lambda captures its own kind.
            items(GameKind.values().toList()) { kind ->
                GameLobbyCard(
                    kind = kind,
                    state = state,
                    selected = kind == state.selectedGame,
                    onClick = { onSelectGame(kind) },
                )
            }
        }
    }
}

@Composable
private fun GameLobbyCard(
    kind: GameKind,
    state: PortalUiState,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val status = gameStatus(kind, state)
    Surface(
        modifier = Modifier
            .width(154.dp)
            .tvClickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = if (selected) HDSkyCyan.copy(alpha = 0.18f) else HDSkyPanel.copy(alpha = 0.9f),
        border = BorderStroke(1.dp, if (selected) HDSkyCyan else HDSkyLine.copy(alpha = 0.7f)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(gameIcon(kind), fontSize = 23.sp)
                if (selected) {
                    // A null contentDescription makes this sparkle a purely decorative marker.
                    Icon(Icons.Outlined.AutoAwesome, contentDescription = null, tint = HDSkyCyan)
                }
            }
            Text(gameName(kind), fontWeight = FontWeight.ExtraBold, fontSize = 15.sp, color = HDSkyText)
            Text(
                gameTagline(kind),
                color = HDSkyMuted,
                fontSize = 10.sp,
                maxLines = 1,
            )
            Text(
                status,
                color = if (status.contains("进行") || status.contains("桌")) HDSkyGold else HDSkyCyan,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

private fun lobbyStatus(state: PortalUiState): String {
    // A null game or tables list gives 0. Only tables whose action is exactly "joined" count, so
    // two such tables give "我的 2 桌".
    val count = state.game?.tables?.count { it.action == "joined" } ?: 0
    return when {
        count > 0 -> "我的 $count 桌"
        // selfJoined is only checked when no joined table was counted.
        state.game?.selfJoined == true -> "对局进行中"
        else -> "4 款可玩"
    }
}

@Composable
private fun lobbyStatusColor(state: PortalUiState): Color {
    // Comparing the nullable results with == true makes a missing game or table list count as
    // false.
    return if (state.game?.selfJoined == true || state.game?.tables?.any { it.action == "joined" } == true) {
        HDSkyGold
    } else {
        HDSkyCyan
    }
}

private fun gameStatus(kind: GameKind, state: PortalUiState): String = when (kind) {
    // The free-spin count falls back to 0 when lucky data is null.
    GameKind.LUCKY -> if (kind != state.selectedGame) "进入查看" else "免费 ${state.lucky?.freeSpins ?: 0} 次"
    GameKind.HORSE -> if (kind != state.selectedGame) "进入查看" else if (state.horse?.playerRace?.joined == true) "比赛进行中" else "今日可养成"
    GameKind.ZHAJINHUA, GameKind.SHOWHAND, GameKind.TENHALF -> {
        if (kind != state.selectedGame) "进入查看"
        else {
            // This counts every table in the list, not only joined ones as lobbyStatus does.
            val tables = state.game?.tables?.size ?: 0
            when {
                tables > 0 -> "$tables 桌进行中"
                state.game?.active == true -> "对局进行中"
                else -> "随时开桌"
            }
        }
    }
}
