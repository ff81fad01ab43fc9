/*
 * Hosts the games area as a composable that switches between a lobby, a game detail page, an open
 * table and a dice forum, keeping the chosen surface and table round in saved state. The callbacks
 * passed in do the actual work against the portal state. This code decides which one to call and
 * when, and it moves between surfaces on user actions, notification routes, a successful auto
 * signup and table rounds that vanish. Side effects keep leaderboards refreshed while focused,
 * tell the chat and dice bindings whether they are active, and point the chat dock at the table's
 * round or at the game's channel (round 0).
 */
package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.GameTable
import de.brasatra.hdsky.model.NotificationRoute
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.DiceForumBindings
import de.brasatra.hdsky.ui.GameChatUiState
import de.brasatra.hdsky.ui.GameLeaderboardUiState
import de.brasatra.hdsky.ui.GameLobbyUiState
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Leaderboards are reloaded once when focus is gained, then every 60 seconds for as long as focus
 * holds.
 */
private const val LEADERBOARD_REFRESH_INTERVAL_MS = 60_000L
/**
 * Pause before leaving a table whose round can no longer be found, so that newer state has a short
 * window to list or settle it.
 */
private const val MISSING_TABLE_RETURN_DELAY_MS = 600L

// Table games only: true when the shown round is neither current, listed nor settled.
fun shouldReturnFromMissingTable(
    selectedGame: GameKind,
    tableRoundId: Long,
    game: GameSnapshot?,
): Boolean {
    // For any other game kind the table is never left, whatever the round.
    if (selectedGame != GameKind.ZHAJINHUA && selectedGame != GameKind.SHOWHAND && selectedGame != GameKind.TENHALF) return false
    // The screen resets tableRoundId to 0 whenever it leaves the table, so a zero or negative id
    // never triggers a return, and neither does a missing snapshot.
    if (tableRoundId <= 0L || game == null) return false
    // The round is still the current one or the selected table.
    if (game.roundId == tableRoundId || game.selectedTableId == tableRoundId) return false
    // The round still appears in the list of tables.
    if (game.tables.any { it.roundId == tableRoundId }) return false
    // This is the last check: a settlement record in history for this round keeps the table, and
    // only when none is found does this return true.
    return settlementForRound(game.history, tableRoundId, "") == null
}

/**
 * Records the round first, then either joins the table or just selects it. When a join is
 * requested and the table's action is "join", the surface switches only once the join callback
 * reports true. On false the round id stays set, but the user remains on the current surface.
 * Otherwise the game and round are selected and the table surface opens at once, without waiting
 * for any result.
 */
private fun openTable(
    kind: GameKind,
    table: GameTable,
    join: Boolean,
    joinAmount: Long,
    onSelectGame: (GameKind) -> Unit,
    onSelectRound: (GameKind, Long) -> Unit,
    onJoinTable: (GameKind, Long, Long, (Boolean) -> Unit) -> Unit,
    onFocusedChange: (Boolean) -> Unit,
    setSurface: (GameSurface) -> Unit,
    setRoundId: (Long) -> Unit,
) {
    // Set before the join call, so the id is already in place when the completion switches to the
    // table surface.
    setRoundId(table.roundId)
    if (join && table.action == "join") {
        onJoinTable(kind, table.roundId, joinAmount) { joined ->
            if (joined) {
                setSurface(GameSurface.TABLE)
                onFocusedChange(true)
            }
        }
        // In the join branch, onSelectGame and onSelectRound are never called.
        return
    }
    onSelectGame(kind)
    onSelectRound(kind, table.roundId)
    setSurface(GameSurface.TABLE)
    onFocusedChange(true)
}

/**
 * Picks what to show from focused and the saved surface: the lobby when not focused, otherwise the
 * dice forum, the table, or the detail page by default. The caller owns focus through focused and
 * onFocusedChange. The surface, tableRoundId and autoSignupOpenPending are local and survive
 * configuration changes through rememberSaveable.
 */
@Composable
fun GamesScreen(
    state: PortalUiState,
    avatarPath: String?,
    focused: Boolean,
    onFocusedChange: (Boolean) -> Unit,
    onSelectGame: (GameKind) -> Unit,
    onAction: (String, Long, Long) -> Unit,
    onJoinTable: (GameKind, Long, Long, (Boolean) -> Unit) -> Unit,
    onSetGameAutoSignup: (GameKind, Boolean, Long, Long, Int, (Boolean) -> Unit) -> Unit,
    onSetGameAutoStart: (GameKind, Boolean, Long, Int, (Boolean) -> Unit) -> Unit,
    chatOpen: Boolean,
    chatCollapsed: Boolean,
    onChatToggle: (Boolean) -> Unit,
    onChatCollapsedChange: (Boolean) -> Unit,
    onSelectRound: (GameKind, Long) -> Unit,
    onEmote: (String, Long) -> Unit,
    onHorseAction: (String, String) -> Unit,
    onHorseRaceAction: (String, Long) -> Unit,
    gameChatState: GameChatUiState,
    gameLobbyState: GameLobbyUiState,
    gameLeaderboardState: GameLeaderboardUiState,
    onRefreshLobby: () -> Unit,
    onRefreshLeaderboards: () -> Unit,
    onGameChatRoom: (GameKind, Long) -> Unit,
    onGameChatActive: (Boolean) -> Unit,
    onGameChatDraftChange: (String) -> Unit,
    onGameChatSend: () -> Unit,
    onGameChatRefresh: () -> Unit,
    onGameChatReply: (ChatMessage) -> Unit,
    onGameChatCancelReply: () -> Unit,
    onConsumeNotificationRoute: () -> Unit,
    dice: DiceForumBindings,
) {
    val context = LocalContext.current
    var surface by rememberSaveable { mutableStateOf(GameSurface.DETAIL) }
    var tableRoundId by rememberSaveable { mutableLongStateOf(0L) }
    // Keyed on the selected game, so switching games resets a pending auto-signup jump to false.
    var autoSignupOpenPending by rememberSaveable(state.selectedGame) { mutableStateOf(false) }
    val activity = context.findActivity()
    val game = state.game
    // The window effects below apply only while the screen is focused on a game the user takes
    // part in, as judged by isParticipatingInGame.
    val isParticipatingInFocusedGame = focused && game != null && isParticipatingInGame(state.selectedGame, game)
    EmbyPlayerWindowEffects(activity, isParticipatingInFocusedGame)
    // Clears the round together with the surface, matching how every non-table path leaves
    // tableRoundId at 0.
    val returnToDetail = { surface = GameSurface.DETAIL; tableRoundId = 0L }
    val openDetail = { kind: GameKind ->
        surface = GameSurface.DETAIL
        tableRoundId = 0L
        onSelectGame(kind)
        onFocusedChange(true)
    }
    val openDice = { surface = GameSurface.DICE; tableRoundId = 0L; onFocusedChange(true) }
    // Remembered per onFocusedChange, so the same lambda instance is reused across recompositions;
    // startGame and startHorseRace below are remembered the same way.
    val closeFocus = remember(onFocusedChange) { { onFocusedChange(false) } }
    val openTableRound = { kind: GameKind, table: GameTable, join: Boolean, joinAmount: Long ->
        openTable(
            kind,
            table,
            join,
            joinAmount,
            onSelectGame,
            onSelectRound,
            onJoinTable,
            onFocusedChange,
            { surface = it },
            { tableRoundId = it },
        )
    }
    // Selects the game before sending "start" with the amount and a zero second number, then
    // focuses.
    val startGame = remember(onSelectGame, onAction, onFocusedChange) {
        { kind: GameKind, amount: Long ->
            onSelectGame(kind)
            onAction("start", amount, 0L)
            onFocusedChange(true)
        }
    }
    val startHorseRace = remember(onSelectGame, onHorseRaceAction, onFocusedChange) {
        { amount: Long ->
            onSelectGame(GameKind.HORSE)
            onHorseRaceAction("start", amount)
            onFocusedChange(true)
        }
    }
    // Wraps the caller's auto-signup setter. A successful enable arms autoSignupOpenPending, so
    // the effect further down can move to the joined table. Disabling or a failure leaves the flag
    // untouched, and the caller's completion gets the result either way.
    val configureAutoSignup = { kind: GameKind,
                                enabled: Boolean,
                                minAmount: Long,
                                maxAmount: Long,
                                rounds: Int,
                                completion: (Boolean) -> Unit ->
        onSetGameAutoSignup(
            kind,
            enabled,
            minAmount,
            maxAmount,
            rounds,
        ) { success ->
            if (success && enabled) autoSignupOpenPending = true
            completion(success)
        }
    }

    // On losing focus, all local navigation state goes back to its starting values and the lobby
    // is reloaded; on gaining focus this effect does nothing.
    LaunchedEffect(focused) {
        if (!focused) {
            surface = GameSurface.DETAIL
            tableRoundId = 0L
            autoSignupOpenPending = false
            onRefreshLobby()
        }
    }
    // Keyed on focused, so losing focus cancels this coroutine, and the isActive check ends the
    // loop before another refresh.
    LaunchedEffect(focused) {
        if (focused) {
            onRefreshLeaderboards()
            while (isActive) {
                delay(LEADERBOARD_REFRESH_INTERVAL_MS)
                onRefreshLeaderboards()
            }
        }
    }
    // Starts with chat marked inactive; the dock effect below turns it on once the dock is
    // visible.
    LaunchedEffect(Unit) { onGameChatActive(false) }
    // Dice is active only while focused on the dice surface, and this re-runs whenever either of
    // the two changes.
    LaunchedEffect(focused, surface) { dice.onScreenActive(focused && surface == GameSurface.DICE) }
    // Only game routes are handled. The table opens straight at the route's round without calling
    // onSelectRound, and the route is consumed after navigating.
    LaunchedEffect(state.notificationRoute) {
        val route = state.notificationRoute as? NotificationRoute.Game ?: return@LaunchedEffect
        surface = GameSurface.TABLE
        tableRoundId = route.roundId
        onFocusedChange(true)
        onConsumeNotificationRoute()
    }
    // Finishes the auto-signup flow. It re-runs as focus, surface, game or join state change, and
    // fires at most once per arming because it clears the flag before navigating.
    LaunchedEffect(
        focused,
        surface,
        state.selectedGame,
        autoSignupOpenPending,
        game?.selfJoined,
        game?.roundId,
        game?.selectedTableId,
    ) {
        if (!focused || surface != GameSurface.DETAIL || !autoSignupOpenPending) return@LaunchedEffect
        val currentGame = state.game ?: return@LaunchedEffect
        if (!currentGame.selfJoined) return@LaunchedEffect
        // Prefers the selected table over the current round, and ids of 0 or less count as
        // missing. For example, selectedTableId 0 with roundId 42 opens round 42, while both at 0
        // leave the flag armed to wait for the next change.
        val roundId = currentGame.selectedTableId.takeIf { it > 0L } ?: currentGame.roundId.takeIf { it > 0L } ?: return@LaunchedEffect
        autoSignupOpenPending = false
        tableRoundId = roundId
        onSelectRound(state.selectedGame, roundId)
        surface = GameSurface.TABLE
        onFocusedChange(true)
    }
    // Marks chat inactive when the screen leaves composition, since the dock effect no longer runs
    // then.
    DisposableEffect(Unit) {
        onDispose { onGameChatActive(false) }
    }
    // The dock never shows over the dice forum.
    val chatDockVisible = focused && chatOpen && surface != GameSurface.DICE
    // Round 0 addresses the game's own channel whenever no table is open.
    val chatRoundId = if (surface == GameSurface.TABLE) tableRoundId else 0L
    // Whenever visibility, game or round changes, the room is set first and the active flag after
    // it; a hidden dock only reports inactive.
    LaunchedEffect(chatDockVisible, state.selectedGame, chatRoundId) {
        if (chatDockVisible) onGameChatRoom(state.selectedGame, chatRoundId)
        onGameChatActive(chatDockVisible)
    }

    // Back on a table returns to the detail page, while back on dice drops focus straight to the
    // lobby. On the detail page neither handler is enabled.
    BackHandler(enabled = focused && surface == GameSurface.TABLE, onBack = returnToDetail)
    BackHandler(enabled = focused && surface == GameSurface.DICE, onBack = closeFocus)
    // Keyed on the snapshot's round ids, its table list and its newest history entry, so the check
    // re-runs whenever fresh state might list or settle the round.
    LaunchedEffect(
        focused,
        surface,
        state.selectedGame,
        tableRoundId,
        game?.roundId,
        game?.selectedTableId,
        game?.tables?.map { it.roundId },
        game?.history?.firstOrNull()?.id,
    ) {
        if (
            focused &&
            surface == GameSurface.TABLE &&
            shouldReturnFromMissingTable(state.selectedGame, tableRoundId, state.game)
        ) {
            // If any key changes during this delay, the effect restarts and the check runs again
            // on newer state. Only a round still missing after the full delay triggers the return.
            delay(MISSING_TABLE_RETURN_DELAY_MS)
            returnToDetail()
        }
    }
    // The Box below takes, through weight, all the height the chat dock leaves free.
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            if (!focused) GameLobbyScreen(state, gameLobbyState, chatOpen, chatEnabled = true, onChatToggle = onChatToggle, onOpenGame = openDetail, onOpenDice = openDice, onOpenTable = openTableRound, onCreateTable = startGame, onStartHorseRace = startHorseRace)
            else if (surface == GameSurface.DICE) DiceForumScreen(
                dice.state,
                closeFocus,
                dice.onOpenResources,
                dice.onRefresh,
                dice.onToggleBet,
                dice.onAmountChange,
                dice.onSubmitBets,
                dice.onAutoRoundsChange,
                dice.onToggleAutoPause,
                dice.onStartAutoBet,
                dice.onPauseAutoBet,
                dice.onStopAutoBet,
                dice.onConsumeMessage,
                dice.onConsumeError,
            )
            else if (surface == GameSurface.TABLE) GameTableScreen(state, avatarPath, tableRoundId, returnToDetail, onSettlementClosed = { newRoundId: Long? ->
                if (newRoundId == null) returnToDetail()
                else {
                    // A closed settlement that names a next round moves straight onto it,
                    // selecting that round; a null next round goes back to the detail page.
                    tableRoundId = newRoundId
                    onSelectRound(state.selectedGame, newRoundId)
                    surface = GameSurface.TABLE
                    onFocusedChange(true)
                }
            }, onAction, onEmote)
            else GameDetailScreen(
                state = state,
                gameLeaderboardState = gameLeaderboardState,
                onSetGameAutoSignup = configureAutoSignup,
                onSetGameAutoStart = onSetGameAutoStart,
                onBack = closeFocus,
                onOpenTable = openTableRound,
                onAction = onAction,
                onHorseAction = onHorseAction,
                onHorseRaceAction = onHorseRaceAction,
                onRefresh = { onSelectGame(state.selectedGame) },
            )
        }
        // The table chat: the open table's room, or the game's channel on its page.
        if (chatDockVisible) {
            // Collapsed, the dock takes its own height; expanded, it is fixed at 320 dp.
            GameChatDock(
                modifier = if (chatCollapsed) Modifier.fillMaxWidth() else Modifier.fillMaxWidth().height(320.dp),
                kind = state.selectedGame,
                roundId = chatRoundId,
                state = gameChatState,
                collapsed = chatCollapsed,
                onToggleCollapsed = { onChatCollapsedChange(!chatCollapsed) },
                onDraftChange = onGameChatDraftChange,
                onSend = onGameChatSend,
                onRefresh = onGameChatRefresh,
                onReply = onGameChatReply,
                onCancelReply = onGameChatCancelReply,
            )
        }
    }
}
