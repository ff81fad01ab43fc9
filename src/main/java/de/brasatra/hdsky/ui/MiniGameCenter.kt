/*
 * Draws a compact game panel with a game selector, a scrolling block of controls for the selected
 * game, and a button that opens the full games page. MiniGameCenter reads PortalUiState and
 * branches on selectedGame: card games (ZHAJINHUA, SHOWHAND, TENHALF) get info views and round
 * controls, HORSE gets feeding, walking and race controls, and LUCKY gets a spin button. No state
 * is changed here. Every user choice leaves through the callbacks passed in by the caller. Text
 * inputs live in rememberSaveable, with keys tied to the game and round, so they reset when those
 * change. The ZHAJINHUA ante is also remembered on the device through rememberGameAmount.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.GameHistoryEntry
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GamePlayer
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.defaultHorseFeeds
import de.brasatra.hdsky.ui.screens.gameActionLabel
import de.brasatra.hdsky.ui.screens.gamePhaseLabel
import de.brasatra.hdsky.ui.screens.gamePlayerStatusLabel
import de.brasatra.hdsky.ui.screens.gameStateLabel
import de.brasatra.hdsky.ui.screens.rememberGameAmount
import de.brasatra.hdsky.ui.screens.rememberedGameAmount
import de.brasatra.hdsky.ui.tv.TvAlertDialog
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvTextButton

/**
 * Shared fill colour for MiniActionButton and the MiniFeedPicker surface, so the feed picker looks
 * like the other buttons.
 */
private val MINI_PANEL_BUTTON = Color(0xFF1C5264)

/**
 * onGameAction receives an action key, an amount and a table or round id, with 0 where no id
 * applies. onHorseAction receives an action and a feed key, which is empty for walking.
 * onHorseRaceAction receives an action and an amount.
 */
@Composable
fun MiniGameCenter(
    state: PortalUiState,
    modifier: Modifier,
    onSelectGame: (GameKind) -> Unit,
    onGameAction: (String, Long, Long) -> Unit,
    onHorseAction: (String, String) -> Unit,
    onHorseRaceAction: (String, Long) -> Unit,
    onOpenGames: () -> Unit
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        MiniGameNavigation(state.selectedGame, onSelectGame)
        // Weight 1f lets the list take the height left between the navigation row and the bottom
        // button. All controls sit in a single item, so they scroll as one block.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item {
                MiniGameActions(
                    state = state,
                    onGameAction = onGameAction,
                    onHorseAction = onHorseAction,
                    onHorseRaceAction = onHorseRaceAction,
                )
            }
        }
        TvButton(
            onClick = onOpenGames,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = HDSkyBackground.copy(alpha = 0.72f))
        ) {
            Text("完整页面")
        }
    }
}

@Composable
private fun MiniGameActions(
    state: PortalUiState,
    onGameAction: (String, Long, Long) -> Unit,
    onHorseAction: (String, String) -> Unit,
    onHorseRaceAction: (String, Long) -> Unit,
) {
    when (state.selectedGame) {
        // All three card games read the same state.game snapshot. Only the info view and the
        // controls differ between them.
        GameKind.ZHAJINHUA, GameKind.SHOWHAND, GameKind.TENHALF -> {
            val game = state.game
            // A null snapshot means the table has not been synced yet. An empty history still
            // shows the settlement heading and its "no records" line.
            if (game == null) {
                Text("正在同步牌桌状态…", color = HDSkyMuted, fontSize = 12.sp)
                MiniRecentSettlement(kind = state.selectedGame, history = emptyList())
            } else {
                Text(
                    text = if (game.active) "牌桌 #${game.roundId} · ${gamePhaseLabel(game.phase)}" else "当前没有你的进行中牌局",
                    color = HDSkyText,
                    fontSize = 12.sp,
                )
                // This repeats the selectedGame check because the outer branch groups the three
                // card games. The else branch cannot be reached from here.
                when (state.selectedGame) {
                    GameKind.ZHAJINHUA -> {
                        if (game.active && game.selfJoined) {
                            // The card takes onGameAction itself. For this case the generic round
                            // controls below are skipped.
                            MiniZhajinhuaTelegramCard(game, onGameAction = onGameAction, enabled = !state.busy)
                        } else {
                            MiniZhaJinHuaInfo(game)
                        }
                    }
                    GameKind.SHOWHAND -> MiniShowhandInfo(game)
                    GameKind.TENHALF -> MiniTenHalfInfo(game)
                    else -> Unit
                }
                // This condition must stay the exact negation of the check above. If the two drift
                // apart, the round controls appear twice or disappear.
                if (!(state.selectedGame == GameKind.ZHAJINHUA && game.active && game.selfJoined)) {
                    // The hint pairs with actionLabel, which renames "fold" to "确认弃牌" while
                    // foldConfirm is set. The user therefore presses the same action twice.
                    if (game.foldConfirm) {
                        Text("已申请弃牌，请再次点击“确认弃牌”完成操作", color = HDSkyGold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                    MiniRoundControls(state, game, onGameAction)
                }
                MiniRecentSettlement(kind = state.selectedGame, history = game.history)
            }
        }

        GameKind.HORSE -> MiniHorseActions(state, onHorseAction, onHorseRaceAction)

        GameKind.LUCKY -> {
            val lucky = state.lucky
            // With no lucky snapshot, the text shows 0 free spins and a cost of 2000 per spin.
            Text("免费次数 ${lucky?.freeSpins ?: 0} · 单次 ${formatNumber(lucky?.costPerSpin ?: 2000L)} 银元", color = HDSkyText, fontSize = 12.sp)
            TvButton(
                onClick = { onGameAction("spin", 1L, 0L) },
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan)
            ) {
                Text("开始转盘")
            }
        }

        else -> Unit
    }
}

@Composable
private fun MiniZhaJinHuaInfo(game: GameSnapshot) {
    // The minimum bet is game.amount when it is positive, otherwise the ante of the selected
    // table, otherwise 0. Example: amount 0 and a selected table with ante 500 gives 500.
    val minimumBet = game.amount?.takeIf { it > 0L } ?: game.tables.firstOrNull { it.selected }?.ante ?: 0L

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = HDSkyBackground.copy(alpha = 0.38f),
    ) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                "参与方 ${game.players.size} 人 · 底注 ${formatNumber(minimumBet)} · 奖池 ${formatNumber(game.pot)}",
                color = HDSkyGold,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            // A blank hand reads as "not dealt". The seen marker and the bold mint style switch
            // together on selfSeen.
            Text(
                "你的牌：${game.hand.ifBlank { "未发牌" }}${if (game.selfSeen) "  👀 已看牌" else ""}",
                color = if (game.selfSeen) HDSkyMint else HDSkyText,
                fontSize = 11.sp,
                fontWeight = if (game.selfSeen) FontWeight.Bold else FontWeight.Normal,
            )
            MiniPlayerList(game.players)
        }
    }
}

@Composable
private fun MiniPlayerList(players: List<GamePlayer>) {
    if (players.isEmpty()) {
        Text("暂无玩家明细", color = HDSkyMuted, fontSize = 10.sp)
        return
    }

    // At most six players are listed. Example: 9 players give six lines plus "还有 3 名参与方…".
    players.take(6).forEach { player ->
        val selfSuffix = if (player.isSelf) "（你）" else ""
        val status = gamePlayerStatusLabel(player.status)
        // The seen marker shows only for players who are still alive, so players who are out never
        // carry it.
        val seenSuffix = if (player.seen && player.alive) " · 👀 已看牌" else ""

        Text(
            "${player.order}. ${player.name}$selfSuffix · ${formatNumber(player.bet)} · $status$seenSuffix",
            color = if (player.isSelf) HDSkyCyan else HDSkyMuted,
            fontSize = 10.sp,
        )
    }
    if (players.size > 6) {
        Text("还有 ${players.size - 6} 名参与方…", color = HDSkyMuted, fontSize = 10.sp)
    }
}

@Composable
private fun MiniTenHalfInfo(game: GameSnapshot) {
    // The dealer total is shown only when the user is the dealer or dealer cards are present.
    // Otherwise only the card count is shown.
    val dealerSummary = when {
        game.selfIsDealer || game.dealerCards.isNotEmpty() -> {
            "要牌 ${game.dealerCardCount} 张 · 点数 ${game.dealerTotal.ifBlank { "—" }}"
        }
        else -> "要牌 ${game.dealerCardCount} 张 · 底牌保密"
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = HDSkyBackground.copy(alpha = 0.38f),
    ) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                "庄家 ${game.dealer.ifBlank { "庄家" }} · $dealerSummary",
                color = HDSkyGold,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "你：${game.selfCardCount} 张 · 当前点数之和 ${game.selfTotal.ifBlank { "—" }}",
                color = HDSkyCyan,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "自己的牌：${game.hand.ifBlank { "未发牌" }}",
                color = HDSkyText,
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * The newest three settlements of the selected card game, the user's own ones marked.
 */
@Composable
private fun MiniRecentSettlement(kind: GameKind, history: List<GameHistoryEntry>) {
    // Any kind other than ZHAJINHUA or SHOWHAND takes the TENHALF name. This is only called from
    // the card-game branch.
    val name = when (kind) {
        GameKind.ZHAJINHUA -> "炸金花"
        GameKind.SHOWHAND -> "梭哈"
        else -> "十点半"
    }
    Text("$name 最近结算", color = HDSkyMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    // There is no early return here. take(3) on an empty list draws nothing, so only the heading
    // and this line appear.
    if (history.isEmpty()) {
        Text("暂无结算记录", color = HDSkyMuted, fontSize = 10.sp)
    }
    history.take(3).forEach { entry ->
        Text(
            "${entry.title}${if (entry.participated) "（参与）" else ""} · ${entry.summary}",
            color = if (entry.participated) HDSkyCyan else HDSkyText,
            fontSize = 10.sp,
            maxLines = 2,
        )
    }
}

@Composable
private fun MiniRoundControls(
    state: PortalUiState,
    game: GameSnapshot,
    onAction: (String, Long, Long) -> Unit,
) {
    val context = LocalContext.current
    // The first table whose action is "join" gives the table id that the join button uses.
    val join = game.tables.firstOrNull { it.action == "join" }
    // game.amount wins when it is positive. Otherwise maxAmount caps the TENHALF stake.
    val maxStake = game.amount?.takeIf { it > 0L } ?: game.maxAmount
    // Clamps minAmount into the range from 1 to max(maxStake, 1). Example: minAmount 800 and
    // maxStake 500 give 500. minAmount 0 and maxStake 500 give 1.
    val baseAmount = game.minAmount.coerceAtLeast(1L).coerceAtMost(maxStake.coerceAtLeast(1L))
    // The saveable keys reset the input to baseAmount whenever the game, the round or the amount
    // changes.
    var betInput by rememberSaveable(state.selectedGame, game.roundId, game.amount) {
        mutableStateOf(baseAmount.toString())
    }

    when {
        // Joining takes precedence over starting. The start branch runs only when no join is
        // offered and the game is inactive.
        join != null || game.actions.contains("join") -> {
            val stake = when (state.selectedGame) {
                // Only TENHALF sends a typed stake. Empty input or an overflowing number becomes
                // 0, which then fails betAllowed.
                GameKind.TENHALF -> betInput.toLongOrNull() ?: 0L
                else -> 0L
            }
            if (state.selectedGame == GameKind.TENHALF) {
                OutlinedTextField(
                    value = betInput,
                    onValueChange = { betInput = it.filter(Char::isDigit) },
                    label = { Text("报名筹码") },
                    suffix = { Text("银元") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
            // A TENHALF stake must lie in 1..maxStake. Example: maxStake 1000 and input 1500
            // disable the button. If maxStake is 0 or less, the range is empty and the button is
            // always disabled.
            val betAllowed = state.selectedGame != GameKind.TENHALF || stake in 1L..maxStake
            // Because stake is never negative, actionAmount equals stake for TENHALF. It is only
            // used in the label.
            val actionAmount = if (state.selectedGame == GameKind.TENHALF) stake.coerceAtLeast(0L) else 0L
            // The id falls back from the join table's roundId, to a positive selectedTableId, to
            // game.roundId. The button below also requires that id to be above 0.
            val tableId = join?.roundId
                ?: game.selectedTableId?.takeIf { it > 0L }
                ?: game.roundId
            MiniActionButton(
                label = if (state.selectedGame == GameKind.TENHALF) "报名（${formatNumber(actionAmount)}）" else "报名 #$tableId",
                enabled = !state.busy && tableId > 0L && betAllowed,
            ) { onAction("join", stake, tableId) }
        }

        // No join is offered and no round is running, so the user can start a new one.
        !game.active -> {
            if (state.selectedGame == GameKind.ZHAJINHUA) {
                // Unlike betInput, the ante field starts from the amount remembered on this device
                // rather than from minAmount.
                var zhajinhuaAnteText by rememberSaveable(state.selectedGame, game.roundId, game.amount) {
                    mutableStateOf(rememberedGameAmount(context, GameKind.ZHAJINHUA).toString())
                }
                val minimumAnte = game.minAmount.coerceAtLeast(1L)
                // The maximum is raised to at least the minimum, so the range below is never
                // empty.
                val maximumAnte = game.maxAmount.coerceAtLeast(minimumAnte)
                val selectedAnte = zhajinhuaAnteText.toLongOrNull() ?: 0L
                val anteStep = game.anteStep.coerceAtLeast(1L)
                // The ante must lie in range and be a multiple of the step. Example: min 100, max
                // 10000, step 100 accepts 2500 and rejects 2550.
                val validAnte = selectedAnte in minimumAnte..maximumAnte && selectedAnte % anteStep == 0L
                OutlinedTextField(
                    value = zhajinhuaAnteText,
                    onValueChange = { value ->
                        zhajinhuaAnteText = value.filter(Char::isDigit)
                        zhajinhuaAnteText.toLongOrNull()?.takeIf {
                            // Only valid values are stored while typing, so a half-typed number
                            // does not overwrite the remembered ante.
                            it in minimumAnte..maximumAnte && it % anteStep == 0L
                        }?.let { amount ->
                            rememberGameAmount(context, GameKind.ZHAJINHUA, amount)
                        }
                    },
                    label = { Text("开局底注") },
                    suffix = { Text("银元") },
                    singleLine = true,
                    isError = zhajinhuaAnteText.isNotBlank() && !validAnte,
                    supportingText = {
                        Text(
                            "${formatNumber(minimumAnte)}–${formatNumber(maximumAnte)} 银元，步长 ${formatNumber(anteStep)} · 本机记忆",
                        )
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                MiniActionButton(
                    label = "以 ${formatNumber(selectedAnte)} 开局",
                    enabled = !state.busy && validAnte,
                ) {
                    // The ante is stored again before sending, so the chosen value is kept even if
                    // the user never edited the field.
                    rememberGameAmount(context, GameKind.ZHAJINHUA, selectedAnte)
                    onAction("start", selectedAnte, 0L)
                }
            } else {
                // The other card games start at minAmount without asking for input.
                val amount = game.minAmount
                MiniActionButton("以 ${formatNumber(amount)} 开局", enabled = !state.busy) {
                    onAction("start", amount, 0L)
                }
            }
        }
    }

    // These buttons render after the join and start controls in every branch, including while
    // joining.
    val actionButtons = if (state.selectedGame == GameKind.ZHAJINHUA) {
        zhajinhuaOverlayActions(game).map {
            MiniActionSpec(it.key, zhajinhuaOverlayActionText(it, game.foldConfirm), it.amount)
        }
    } else {
        // Non-ZHAJINHUA games take up to five actions from actionMeta, without "join" and
        // "status". If none are left, they fall back to the raw action keys, labelled by
        // actionLabel and sent with game.amount.
        game.actionMeta
            .filter { action -> action.key !in setOf("join", "status") }
            .take(5)
            .map { action ->
                MiniActionSpec(
                    key = action.key,
                    label = action.label,
                    amount = action.amount,
                )
            }
            .ifEmpty {
                game.actions.filter { it != "join" }.take(5).map { action ->
                    (MiniActionSpec(
                        key = action,
                        label = actionLabel(action, game),
                        amount = game.amount,
                    ))
                }
            }
    }

    val actionRows = if (state.selectedGame == GameKind.ZHAJINHUA) {
        zhajinhuaOverlayActionRows(actionButtons) { it.key }
    } else {
        // Actions are laid out two per row. Example: 5 actions give rows of 2, 2 and 1.
        actionButtons.chunked(2)
    }

    actionRows.forEach { rowActions ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            rowActions.forEach { action ->
                MiniActionButton(
                    label = action.label,
                    enabled = !state.busy,
                    modifier = Modifier.weight(1f),
                ) { onAction(action.key, action.amount, game.roundId) }
            }
            // A lone button in a row gets a spacer beside it, so it keeps half width instead of
            // stretching.
            if (rowActions.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
private fun MiniHorseActions(
    state: PortalUiState,
    onAction: (String, String) -> Unit,
    onHorseRaceAction: (String, Long) -> Unit,
) {
    // Until a horse snapshot arrives, only a sync message is shown.
    val horse = state.horse ?: run {
        Text("正在同步养马状态…", color = HDSkyMuted, fontSize = 12.sp)
        return
    }
    // Limits of null or 0 and below fall back to 3 feeds and 4 walks per day.
    val feedMax = horse.feedMax?.takeIf { it > 0 } ?: 3
    val walkMax = horse.walkMax?.takeIf { it > 0 } ?: 4

    Text(gameStateLabel(horse.horse.stateLabel, "状态正常"), color = HDSkyText, fontSize = 12.sp)
    // Remaining counts are clamped at 0. Example: feedMax 3 and 5 feeds today show 0, not -2.
    Text(
        "今日喂养剩余 ${(feedMax - horse.feedCountToday).coerceAtLeast(0)} 次 · 遛马剩余 ${(walkMax - horse.walkCountToday).coerceAtLeast(0)} 次",
        color = HDSkyGold,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Feeding is enabled only when not busy, the horse is alive and today's count is under the
        // limit.
        MiniFeedPicker(
            snapshot = horse,
            enabled = !state.busy && !horse.horse.isDead && horse.feedCountToday < feedMax,
            onFeed = { onAction("feed", it) },
            modifier = Modifier.weight(1f),
        )
        MiniActionButton(
            label = "遛马",
            modifier = Modifier.weight(1f),
            enabled = !state.busy && !horse.horse.isDead && horse.walkCountToday < walkMax,
        ) { onAction("walk", "") }
    }

    MiniHorseRaceActions(
        snapshot = horse,
        busy = state.busy,
        onAction = onHorseRaceAction,
    )
}

@Composable
private fun MiniFeedPicker(
    snapshot: HorseSnapshot,
    enabled: Boolean,
    onFeed: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var showPicker by rememberSaveable { mutableStateOf(false) }
    // When the snapshot lists no feeds, the picker offers defaultHorseFeeds.
    val feeds = snapshot.feeds.ifEmpty { defaultHorseFeeds }

    Surface(
        modifier = modifier.pointerInput(enabled) {
            if (!enabled) return@pointerInput
            detectTapGestures(
                onLongPress = { showPicker = true },
                onTap = { showPicker = true },
            )
        },
        shape = RoundedCornerShape(4.dp),
        color = MINI_PANEL_BUTTON,
    ) {
        Text(
            text = "喂养（长按选草）",
            color = HDSkyText.copy(alpha = if (enabled) 1f else 0.45f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 9.dp),
        )
    }

    // Choosing a feed closes the dialog and sends that feed's key. "关闭" closes it without sending
    // anything.
    if (showPicker) {
        TvAlertDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                TvTextButton(
                    onClick = { showPicker = false },
                ) { Text("关闭") }
            },
            title = { Text("选择喂养草料") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    feeds.forEach { feed ->
                        TvTextButton(
                            onClick = {
                                showPicker = false
                                onFeed(feed.key)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(feed.label)
                        }
                    }
                }
            },
        )
    }
}

@Composable
private fun MiniHorseRaceActions(
    snapshot: HorseSnapshot,
    busy: Boolean,
    onAction: (String, Long) -> Unit,
) {
    // This has no keys, so the typed amount survives race changes. It starts at 5000.
    var raceAmount by rememberSaveable { mutableStateOf("5000") }
    val race = snapshot.playerRace

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = HDSkyBackground.copy(alpha = 0.38f),
    ) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("养马赛", color = HDSkyCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            if (race.active) {
                Text(
                    "玩家赛 #${race.roundId} · ${gameStateLabel(race.status, "报名中")}",
                    color = HDSkyText,
                    fontSize = 10.sp,
                )
                Text("报名额 ${formatNumber(race.amount)} 银元", color = HDSkyMuted, fontSize = 10.sp)
                Text(
                    "${race.entrants}/${race.maxEntrants} 人 · ${if (race.joined) "你已报名" else "等待报名"}",
                    color = HDSkyMuted,
                    fontSize = 10.sp,
                )
                // Joining an existing race sends amount 0 and is disabled once the user has
                // joined.
                MiniActionButton(
                    label = "报名本场",
                    enabled = !busy && !race.joined,
                    onClick = { onAction("join", 0L) },
                )
            } else {
                Text("暂无进行中的玩家赛", color = HDSkyMuted, fontSize = 10.sp)
                OutlinedTextField(
                    value = raceAmount,
                    onValueChange = { raceAmount = it.filter(Char::isDigit) },
                    label = { Text("报名额") },
                    suffix = { Text("银元") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                MiniActionButton(
                    label = "创建养马赛",
                    enabled = !busy,
                    onClick = { onAction("start", raceAmount.toLongOrNull() ?: 0L) },
                )
            }

            Text(
                if (snapshot.officialRace.joined) "今日官方赛：已报名" else "今日官方赛：可免费报名",
                color = HDSkyMuted,
                fontSize = 10.sp,
            )
            // One button toggles between joining and leaving the official race, based on
            // officialRace.joined.
            MiniActionButton(
                label = if (snapshot.officialRace.joined) "退出官方赛" else "报名官方赛",
                enabled = !busy,
                onClick = { onAction(if (snapshot.officialRace.joined) "official_leave" else "official_join", 0L) },
            )
        }
    }
}

@Composable
private fun MiniActionButton(
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A compact TvButton shared by all panel actions, with small padding and 10sp text in the
    // panel colour.
    TvButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = MINI_PANEL_BUTTON),
        contentPadding = PaddingValues(horizontal = 7.dp, vertical = 5.dp),
    ) {
        Text(label, color = HDSkyText, fontSize = 10.sp)
    }
}

/**
 * Maps an action key to its label. "fold" turns into "确认弃牌" while foldConfirm is set. "open" and
 * "showdown" share a label, and unknown keys go to gameActionLabel.
 */
private fun actionLabel(action: String, game: GameSnapshot? = null): String = when (action) {
    "join" -> "报名"
    "hit" -> "要牌"
    "stand" -> "停牌"
    "call" -> "跟注"
    "raise" -> "加注"
    "fold" -> if (game?.foldConfirm == true) "确认弃牌" else "弃牌"
    "open" -> "开牌"
    "peek" -> "看牌"
    "showdown" -> "开牌"
    else -> gameActionLabel(action)
}
