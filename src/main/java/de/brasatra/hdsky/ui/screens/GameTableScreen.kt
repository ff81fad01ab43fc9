/*
 * Renders one game table for a chosen game kind and round, and drives the side effects around it:
 * speech, a turn notification and an end-of-round settlement dialog. GameTableScreen narrows
 * state.game to the requested round or table and keeps its per-round state keyed on selectedGame
 * and roundId. It then passes the matching snapshot to the felt table, the summary bar and the
 * action dock. When the settlement dialog is dismissed, joinedRoundAfterSettlement picks the next
 * joined round, and the result is reported through onSettlementClosed. isParticipatingInGame
 * separately decides, per game kind, whether the local player takes part in a snapshot.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameHistoryEntry
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.GameTurnNotifier
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvDialog
import de.brasatra.hdsky.ui.tv.TvTextButton

@Composable
fun GameTableScreen(
    state: PortalUiState,
    avatarPath: String?,
    roundId: Long,
    onBack: () -> Unit,
    onSettlementClosed: (Long?) -> Unit,
    onAction: (String, Long, Long) -> Unit,
    onEmote: (String, Long) -> Unit,
) {
    val context = LocalContext.current
    // Both helpers are rebuilt only when the context changes. The speech object is closed by the
    // DisposableEffect below when it leaves composition or is replaced.
    val tts = remember(context) { ZhajinhuaSpeech(context) }
    val turnNotifier = remember(context) { GameTurnNotifier(context.applicationContext) }
    val snapshot = state.game
    // Only show the snapshot when it belongs to the requested round or table.
    val game = snapshot?.takeIf { gameSnapshot ->
        roundId <= 0L || gameSnapshot.roundId == roundId || gameSnapshot.selectedTableId == roundId
    }
    // Holds the round this screen treats as joined. It starts at roundId clamped to 0, so roundId
    // -1 gives 0. It is reset whenever selectedGame or roundId change, and it is saveable so it
    // survives configuration changes.
    val joinedRoundObserved = androidx.compose.runtime.saveable.rememberSaveable(state.selectedGame, roundId) {
        mutableLongStateOf(roundId.coerceAtLeast(0L))
    }
    // Id of the settlement whose dialog was last dismissed. Later history lookups pass it to
    // settlementForRound as shownId.
    var shownSettlementId by androidx.compose.runtime.saveable.rememberSaveable(state.selectedGame, roundId) {
        mutableStateOf<String?>(null)
    }
    // The settlement currently on screen. It uses plain remember rather than rememberSaveable, so
    // after a configuration change it starts as null until the lookup effect below assigns it
    // again.
    var settlement by remember(state.selectedGame, roundId) { mutableStateOf<GameHistoryEntry?>(null) }
    // Previous turn state, kept so that the notifier fires only on a change from not-my-turn to
    // my-turn.
    var wasMyTurn by androidx.compose.runtime.saveable.rememberSaveable(state.selectedGame, roundId) {
        mutableStateOf(false)
    }
    var cloudDialogVisible by androidx.compose.runtime.saveable.rememberSaveable(state.selectedGame, roundId) {
        mutableStateOf(false)
    }
    // The animation token passes through only when it was recorded for the same game kind and for
    // the revision of the snapshot being shown. Otherwise 0 is used. For example, once a newer
    // revision arrives, the token drops to 0.
    val animationToken = state.gameAnimationToken.takeIf {
        state.gameAnimationKind == state.selectedGame && state.gameAnimationRevision == game?.revision
    } ?: 0L

    DisposableEffect(tts) {
        onDispose { tts.close() }
    }
    ZhajinhuaSpeechEffect(
        selectedGame = state.selectedGame,
        snapshot = game,
        speechOverride = tts,
    )
    CloudLineSpeechEffect(
        selectedGame = state.selectedGame,
        snapshot = game,
        speech = tts,
    )
    // Relaunches when the round, the self-turn flag or the action list change. The notifier is
    // called only when isMyTurn is true and wasMyTurn is false, so several snapshots in a row
    // during the same turn notify once. When there is no game, the round falls back to the
    // screen's roundId.
    LaunchedEffect(state.selectedGame, game?.roundId, game?.selfIsTurn, game?.actions) {
        val isMyTurn = game?.let { current -> isOwnGameTurn(state.selectedGame, current) } == true
        if (isMyTurn && !wasMyTurn) {
            turnNotifier.notifyTurn(
                kind = state.selectedGame,
                roundId = game?.roundId ?: roundId,
                turnToken = game?.revision.orEmpty(),
            )
        }
        wasMyTurn = isMyTurn
    }

    // Keyed on the unfiltered snapshot: its active flag, its round id and the id of its first
    // history entry. A new history entry therefore triggers a fresh settlement lookup.
    LaunchedEffect(snapshot?.active, snapshot?.roundId, snapshot?.history?.firstOrNull()?.id) {
        // An active round with a positive id becomes the joined round only when the screen was
        // opened without a round (roundId <= 0) or for that same round. Example: roundId 0 with
        // active round 57 sets 57, while roundId 42 with active round 57 leaves the value
        // unchanged.
        snapshot?.takeIf { gameSnapshot -> gameSnapshot.active && gameSnapshot.roundId > 0L }
            ?.roundId
            ?.let { activeRoundId ->
                if (roundId <= 0L || roundId == activeRoundId) {
                    joinedRoundObserved.longValue = activeRoundId
                }
            }
        // The lookup runs on the snapshot's history for the joined round, passing the last
        // dismissed id. A result is assigned only while settlement is null, so an open dialog is
        // never replaced by a newer entry.
        settlementForRound(
            entries = snapshot?.history.orEmpty(),
            roundId = joinedRoundObserved.longValue,
            shownId = shownSettlementId.orEmpty(),
        )?.takeIf { settlement == null }?.let { settlement = it }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
    ) {
        FocusedGameHeader(state.selectedGame, roundId, onBack)
        // With no matching snapshot, only the header and a syncing panel are drawn. The labelled
        // return then skips the rest of the column.
        game ?: run {
            Surface(
                modifier = Modifier.padding(12.dp),
                shape = RoundedCornerShape(18.dp),
                color = HDSkyPanelSoft,
                border = androidx.compose.foundation.BorderStroke(1.dp, HDSkyLine),
                content = { GameTableSyncingMessage() },
            )
            return@Column
        }
        GameTableSummary(game)
        // weight(1f) gives the table whatever height the summary and dock leave.
        // BoxWithConstraints exposes that height as maxHeight for the felt table.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
        ) {
            GameFeltTable(
                game = game,
                kind = state.selectedGame,
                localAvatarPath = avatarPath,
                animationToken = animationToken,
                availableHeight = maxHeight,
            )
            // The button that opens the lines dialog exists only for ZHAJINHUA, and only when the
            // snapshot has emotes or cloud lines.
            if (state.selectedGame == GameKind.ZHAJINHUA && (game.emotes.isNotEmpty() || game.cloudLines.isNotEmpty())) {
                TvTextButton(
                    onClick = { cloudDialogVisible = true },
                    modifier = Modifier.align(Alignment.TopEnd),
                ) { GameTableWordColumnHeader() }
            }
        }
        // The dock is disabled while state.busy is true. Each action is sent with the amount and
        // round id of the snapshot captured in this composition.
        GameActionDock(
            game = game,
            enabled = !state.busy,
            onAction = { action -> onAction(action, game.amount, game.roundId) },
        )
    }
    // The dialog sits outside the Column, so the early return above does not reach it. It still
    // requires a non-null game.
    if (cloudDialogVisible && game != null) {
        TvDialog(
            onDismiss = { cloudDialogVisible = false },
        ) {
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = HDSkyPanelSoft,
                border = androidx.compose.foundation.BorderStroke(1.dp, HDSkyLine),
                content = {
                    EmoteDialogContent(game, state, onEmote)
                },
            )
        }
    }
    // Order matters on dismiss. The settled round is read before joinedRoundObserved is cleared to
    // 0, and shownSettlementId is recorded so the same entry is passed as already shown on the
    // next lookup. The next round is chosen from the unfiltered snapshot.
    settlement?.let { result ->
        GameSettlementDialog(
            entry = result,
            onDismiss = {
                val settledRoundId = joinedRoundObserved.longValue
                shownSettlementId = result.id
                joinedRoundObserved.longValue = 0L
                settlement = null
                val nextRoundId = joinedRoundAfterSettlement(snapshot, settledRoundId)
                onSettlementClosed(nextRoundId)
            },
        )
    }
}

/**
 * Never returns the settled round or a non-positive id, and returns null when there is no snapshot
 * or nothing qualifies. When selfJoined is true, selectedTableId is tried first, then roundId, and
 * after that the first table marked "joined". Example: selfJoined, selectedTableId 0, roundId 57,
 * settled round 57 and joined tables [57, 63] gives 63.
 */
internal fun joinedRoundAfterSettlement(game: GameSnapshot?, settledRoundId: Long): Long? {
    if (game == null) return null
    val joinedTableIds = game.tables
        .asSequence()
        .filter { table ->
            table.action == "joined" &&
                table.roundId > 0L &&
                table.roundId != settledRoundId
        }
        .map { table -> table.roundId }
        .toList()
    if (game.selfJoined) {
        game.selectedTableId
            .takeIf { roundId -> roundId > 0L && roundId != settledRoundId }
            ?.let { return it }
        game.roundId
            .takeIf { roundId -> roundId > 0L && roundId != settledRoundId }
            ?.let { return it }
    }
    return joinedTableIds.firstOrNull()
}

/**
 * For the three table games, participation means joined, dealer, or a player entry flagged isSelf.
 * LUCKY and HORSE always return false. The when has no else branch, so every GameKind must be
 * listed here.
 */
fun isParticipatingInGame(kind: GameKind, game: GameSnapshot): Boolean =
    when (kind) {
        GameKind.ZHAJINHUA,
        GameKind.SHOWHAND,
        GameKind.TENHALF,
        -> game.selfJoined || game.selfIsDealer || game.players.any { it.isSelf }
        GameKind.LUCKY,
        GameKind.HORSE,
        -> false
    }

@Composable
private fun GameTableSummary(game: GameSnapshot) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(17.dp),
        color = HDSkyPanelSoft.copy(alpha = 0.92f),
        border = androidx.compose.foundation.BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.72f)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SummaryValue("牌桌", "#${game.roundId}", gold = false)
            SummaryValue("状态", gamePhaseLabel(game.phase), gold = true)
            // Capacity comes from the first table's maxPlayers and falls back to 10 when there are
            // no tables. For example, 3 players and no tables show "3/10".
            SummaryValue("人数", "${game.players.size}/${game.tables.firstOrNull()?.maxPlayers ?: 10}", gold = false)
            // The self status depends only on selfJoined; dealer status or a self player entry
            // does not change it.
            SummaryValue("我的状态", if (game.selfJoined) "已报名" else "观战", gold = false)
        }
    }
}

@Composable
private fun SummaryValue(
    label: String,
    value: String,
    gold: Boolean = false,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, color = HDSkyMuted, fontSize = 9.sp)
        // Values are capped at one line. The gold flag swaps the text colour from HDSkyText to
        // HDSkyGold.
        Text(value, color = if (gold) HDSkyGold else HDSkyText, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
internal fun RowScope.GameTableWordColumnHeader() {
    Text("台词", color = HDSkyText)
}

/**
 * Placeholder text shown while the table state is being synced.
 */
@Composable
internal fun GameTableSyncingMessage() {
    Text("正在同步牌面、座位与当前操作…", modifier = Modifier.padding(15.dp), color = HDSkyMuted)
}
