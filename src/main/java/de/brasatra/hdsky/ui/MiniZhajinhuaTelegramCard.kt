/*
 * Builds a compact Zhajinhua table card from a GameSnapshot: a header with round, ante and pot,
 * then status and player lines, then rows of action buttons. zhajinhuaOverlayActions merges the
 * snapshot's actionMeta and plain actions into a capped, group-deduplicated list.
 * zhajinhuaOverlayActionRows splits that list into rows, and each button calls onGameAction with
 * the action key, its amount and a round id. The other helpers turn snapshot fields into single
 * text lines, falling back to placeholders when values are blank or not positive. Nothing is
 * stored between calls; every render recomputes from the snapshot passed in.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.GameAction
import de.brasatra.hdsky.model.GameEvent
import de.brasatra.hdsky.model.GamePlayer
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.ui.screens.gameActionLabel
import de.brasatra.hdsky.ui.screens.gamePhaseLabel
import de.brasatra.hdsky.ui.screens.gamePlayerStatusLabel
import de.brasatra.hdsky.ui.screens.isZhajinhuaChildPlayer
import de.brasatra.hdsky.ui.tv.TvButton

/**
 * Preferred button order, matched by action group, so "showdown" also matches the "open" slot;
 * keys not listed here come afterwards in arrival order.
 */
private val ZHAJINHUA_ACTION_ORDER = listOf("call", "raise", "open", "showdown", "fold", "peek", "hit", "stand")
/**
 * Enforced in appendAction, so any action past the fifth is dropped rather than wrapped.
 */
private const val MAX_ZHAJINHUA_OVERLAY_ACTIONS = 5
/**
 * Used only when the snapshot has no players, in which case the most recent events take the place
 * of player lines.
 */
private const val MAX_ZHAJINHUA_MESSAGE_EVENTS = 3
private val ZHAJINHUA_MESSAGE_BACKGROUND @Composable get() = HDSkyPanel.copy(alpha = .96f)
private val ZHAJINHUA_MESSAGE_BORDER @Composable get() = HDSkyCyan.copy(alpha = .34f)
private val ZHAJINHUA_MESSAGE_TEXT @Composable get() = HDSkyText
private val ZHAJINHUA_MESSAGE_MUTED @Composable get() = HDSkyMuted
private val ZHAJINHUA_MESSAGE_DIVIDER @Composable get() = HDSkyLine
private val ZHAJINHUA_ACTION_GREEN = Color(0xFF5F925A)

@Composable
fun MiniZhajinhuaTelegramCard(
    game: GameSnapshot,
    enabled: Boolean,
    onGameAction: (String, Long, Long) -> Unit,
) {
    val actions = zhajinhuaOverlayActions(game)
    // A non-positive roundId falls back to selectedTableId, e.g. roundId 0 and selectedTableId 17
    // give 17; zhajinhuaOverlayHeader applies the same rule, so the header number matches the id
    // sent with each action.
    val roundId = game.roundId.takeIf { it > 0L } ?: game.selectedTableId
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = ZHAJINHUA_MESSAGE_BACKGROUND,
        shadowElevation = 3.dp,
        border = BorderStroke(1.dp, ZHAJINHUA_MESSAGE_BORDER),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = zhajinhuaOverlayHeader(game),
                color = ZHAJINHUA_MESSAGE_TEXT,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            zhajinhuaOverlayLines(game).forEach { line ->
                Text(
                    line,
                    modifier = Modifier.fillMaxWidth(),
                    color = ZHAJINHUA_MESSAGE_MUTED,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                "────────────────",
                color = ZHAJINHUA_MESSAGE_DIVIDER,
                fontSize = 8.sp,
                maxLines = 1,
            )
            // The placeholder wording depends only on selfIsTurn, telling the player whether it is
            // their turn with no actions yet or whether the table has not updated.
            if (actions.isEmpty()) {
                Text(
                    if (game.selfIsTurn) "⏳ 等待可用操作…" else "⏳ 等待牌桌更新…",
                    color = ZHAJINHUA_MESSAGE_MUTED,
                    fontSize = 10.sp,
                )
            } else {
                zhajinhuaOverlayActionRows(actions) { it.key }.forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        row.forEach { action ->
                            ZhajinhuaTelegramActionButton(
                                action = action,
                                foldConfirm = game.foldConfirm,
                                enabled = enabled,
                                modifier = Modifier.weight(1f)
                            ) {
                                onGameAction(action.key, action.amount, roundId)
                            }
                        }
                        // Rows hold one or two buttons, so a lone button is paired with an
                        // equal-weight spacer to keep it at half width, like the buttons in
                        // two-button rows.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun ZhajinhuaTelegramActionButton(
    action: ZhajinhuaOverlayAction,
    foldConfirm: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The disabled state reuses the action green at 35% alpha, while the text stays white in both
    // states.
    TvButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 42.dp),
        shape = RoundedCornerShape(9.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = ZHAJINHUA_ACTION_GREEN,
            contentColor = Color.White,
            disabledContainerColor = ZHAJINHUA_ACTION_GREEN.copy(alpha = .35f)
        ),
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 7.dp)
    ) {
        Text(
            zhajinhuaOverlayActionText(action, foldConfirm),
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

fun zhajinhuaOverlayActions(game: GameSnapshot): List<ZhajinhuaOverlayAction> {
    // Keys are trimmed and lowercased, and blank, "join", "start" and "status" keys are dropped;
    // if a key repeats, the map keeps its first position but the last GameAction.
    val metadata = game.actionMeta
        .mapNotNull { action ->
            val key = action.key.trim().lowercase()
            if (key.isBlank() || key in setOf("join", "start", "status")) null else key to action
        }
        .toMap(linkedMapOf<String, GameAction?>())
    // Metadata keys come first in their order; keys that appear only in game.actions are appended
    // after them with a null GameAction, so they get no server label or amount.
    val keys = linkedMapOf<String, GameAction?>().also { keys ->
        keys.putAll(metadata)
        game.actions
            .mapNotNull { it.trim().lowercase().takeIf { key -> key.isNotBlank() && key !in setOf("join", "start", "status") } }
            .forEach { key -> keys.putIfAbsent(key, metadata[key]) }
    }
    // Keeps one action per group, at most MAX_ZHAJINHUA_OVERLAY_ACTIONS in total.
    fun appendAction(takenGroups: MutableSet<String>, ordered: MutableList<String>, key: String) {
        // Groups rather than keys are tracked, so "open" and "showdown" can never both produce a
        // button.
        val group = zhajinhuaActionGroup(key)
        if (group in takenGroups || !keys.containsKey(key)) return
        if (ordered.size >= MAX_ZHAJINHUA_OVERLAY_ACTIONS) return
        takenGroups += group
        ordered += key
    }
    // Runs two passes sharing one taken-group set. Example: keys [fold, showdown, call, peek,
    // raise, hit] give call, raise, showdown (for the open slot), fold and peek in the first pass,
    // which reaches the cap, so hit is dropped.
    val orderedKeys = buildList {
        val seen = mutableSetOf<String>()
        ZHAJINHUA_ACTION_ORDER.forEach { preferred ->
            keys.keys
                .firstOrNull { zhajinhuaActionGroup(it) == zhajinhuaActionGroup(preferred) }
                ?.let { appendAction(seen, this, it) }
        }
        keys.keys.forEach { appendAction(seen, this, it) }
    }
    // Labels and amounts are resolved per key from the GameAction kept for it, or from defaults
    // when that is null.
    return orderedKeys.map { key ->
        val action = keys[key]
        ZhajinhuaOverlayAction(
            key = key,
            label = zhajinhuaActionLabel(key, action?.label.orEmpty()),
            amount = zhajinhuaActionAmount(key, action?.amount ?: 0L, game.amount),
            icon = zhajinhuaActionIcon(key),
        )
    }
}

/**
 * A positive metadata amount always wins; otherwise only call and raise fall back to the snapshot
 * amount. Example: call with metadata 0 and game.amount 200 gives 200, while fold gives 0.
 */
fun zhajinhuaActionAmount(key: String, metadataAmount: Long, fallbackAmount: Long): Long {
    metadataAmount.takeIf { it > 0L }?.let { return it }
    if (key != "call" && key != "raise") return 0L
    return fallbackAmount.takeIf { it > 0L } ?: 0L
}

/**
 * When foldConfirm is set, the fold button switches to its confirmation label, and the " +N"
 * suffix appears only for positive amounts.
 */
fun zhajinhuaOverlayActionText(action: ZhajinhuaOverlayAction, foldConfirm: Boolean = false): String {
    val label = if (action.key == "fold" && foldConfirm) "确认弃牌" else action.label
    val amount = action.amount.takeIf { it > 0L }?.let { " +${formatNumber(it)}" }.orEmpty()
    return "${action.icon} $label$amount"
}

/**
 * Produces the top row from the call and raise groups, then the other groups two per row, then a
 * bottom row of fold and peek, and skips empty rows. Example: [call, raise, showdown, fold, peek]
 * gives [[call, raise], [showdown], [fold, peek]].
 */
fun <T> zhajinhuaOverlayActionRows(actions: List<T>, keyOf: (T) -> String): List<List<T>> {
    val top = actions.filter { zhajinhuaActionGroup(keyOf(it)) in setOf("call", "raise") }
    val bottom = actions.filter { zhajinhuaActionGroup(keyOf(it)) in setOf("fold", "peek") }
    val middle = actions.filter { zhajinhuaActionGroup(keyOf(it)) !in setOf("call", "raise", "fold", "peek") }
    return buildList {
        if (top.isNotEmpty()) add(top)
        addAll(middle.chunked(2))
        if (bottom.isNotEmpty()) add(bottom)
    }
}

/**
 * Merges showdown into the open group for deduplication, ordering and row placement.
 */
private fun zhajinhuaActionGroup(key: String): String = when (key) {
    "showdown" -> "open"
    else -> key
}

fun zhajinhuaOverlayHeader(game: GameSnapshot): String {
    // Takes the first table that is flagged selected or whose roundId equals the snapshot's, and
    // its ante and pot are used only when the snapshot values are not positive.
    val table = game.tables.firstOrNull { it.selected || it.roundId == game.roundId }
    val roundId = game.roundId.takeIf { it > 0L } ?: game.selectedTableId
    val ante = game.amount.takeIf { it > 0L } ?: table?.ante ?: 0L
    val pot = game.pot.takeIf { it > 0L } ?: table?.pot ?: 0L
    // Shows a dash for the round when both roundId and selectedTableId are not positive;
    // displayOverlayAmount gives the same dash for a zero ante or pot.
    return "🃏 炸金花 #${roundId.takeIf { it > 0L } ?: "—"} | 底 ${displayOverlayAmount(ante)} | 池 ${displayOverlayAmount(pot)}"
}

fun zhajinhuaOverlayLines(game: GameSnapshot): List<String> = buildList<String> {
    // The name falls back to the current player in the list, then to a self or waiting placeholder
    // depending on selfIsTurn.
    val currentName = game.currentPlayerName
        .ifBlank { game.players.firstOrNull { it.isCurrent }?.name.orEmpty() }
        .ifBlank { if (game.selfIsTurn) "你" else "等待牌桌" }
    val round = game.roundNo.takeIf { it > 0 }?.let { "第 $it 轮 · " }.orEmpty()
    add("$round${gamePhaseLabel(game.phase)} | 轮到：$currentName")
    add(zhajinhuaSelfHandLine(game))
    // Orders the current player first, then the local player, then by seat order.
    val players = game.players.sortedWith(
        compareByDescending<GamePlayer> { it.isCurrent }
            .thenByDescending { it.isSelf }
            .thenBy { it.order }
    )
    val activePlayers = players.filterNot { isZhajinhuaChildPlayer(it) }
    val childPlayers = players.filter { isZhajinhuaChildPlayer(it) }
    // With no players, up to the last three events replace the player section and the function
    // returns early; the phase line and the self-hand line are already added.
    if (players.isEmpty()) {
        game.events.takeLast(MAX_ZHAJINHUA_MESSAGE_EVENTS).forEach { event ->
            add(zhajinhuaEventLine(event))
        }
        return@buildList
    }
    activePlayers.forEach { player ->
        add(zhajinhuaPlayerLine(player))
    }
    // Child players are listed after a divider line and a section heading, in the same sorted
    // order.
    if (childPlayers.isNotEmpty()) {
        add("────────────────")
        add("弃牌·小孩区")
        childPlayers.forEach { player ->
            add(zhajinhuaPlayerLine(player))
        }
    }
}

private fun zhajinhuaSelfHandLine(game: GameSnapshot): String {
    // The hand text is hidden until selfSeen. After that it uses the hand string, then the joined
    // card rank and symbol pairs, then a syncing placeholder if both are blank.
    if (!game.selfSeen) return "🂠 你的牌：未看牌"
    val cards = game.hand.ifBlank { game.cards.joinToString(" · ") { "${it.rank}${it.symbol}" } }
        .ifBlank { "牌面同步中" }
    val status = game.handStatus.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
    return "🃏 你的牌：$cards$status"
}

private fun zhajinhuaEventLine(event: GameEvent): String {
    // A blank actor falls back to the table, and a blank label falls back to the label derived
    // from the event type.
    val actor = event.actorName.ifBlank { "牌桌" }
    val action = event.label.ifBlank { gameActionLabel(event.type) }
    val amount = event.amount.takeIf { it > 0L }?.let { " +${formatNumber(it)}" }.orEmpty()
    return "🎯 $actor $action$amount"
}

private fun zhajinhuaPlayerLine(player: GamePlayer): String {
    // Folded or dead players get the surrender flag even if they have seen their cards.
    val icon = if (player.folded || !player.alive) "🏳" else if (player.seen) "👀" else "👤"
    val you = if (player.isSelf) "（你）" else ""
    val bet = player.bet.takeIf { it > 0L }?.let { " ${formatNumber(it)}" }.orEmpty()
    val turn = if (player.isCurrent) " · 当前" else ""
    // Child players always show the folded text, whatever their status field holds.
    val status = if (isZhajinhuaChildPlayer(player)) "已弃牌" else gamePlayerStatusLabel(player.status)
    return "$icon ${player.name}$you$bet · $status$turn"
}

/**
 * Six keys have fixed labels, and any other key uses the server label, then gameActionLabel when
 * that label is blank.
 */
private fun zhajinhuaActionLabel(key: String, serverLabel: String): String = when (key) {
    "call" -> "跟注"
    "raise" -> "加注"
    "open" -> "开牌"
    "showdown" -> "开牌"
    "fold" -> "弃牌"
    "peek" -> "看牌"
    else -> serverLabel.ifBlank { gameActionLabel(key) }
}

private fun zhajinhuaActionIcon(key: String): String = when (key) {
    "call" -> "💰"
    "raise" -> "📈"
    "open" -> "⚔️"
    "showdown" -> "⚔️"
    "fold" -> "🏳"
    "peek" -> "👁️"
    else -> "🎲"
}

/**
 * Zero and negative amounts both show as a dash.
 */
private fun displayOverlayAmount(amount: Long): String = when {
    amount > 0L -> formatNumber(amount)
    else -> "—"
}
