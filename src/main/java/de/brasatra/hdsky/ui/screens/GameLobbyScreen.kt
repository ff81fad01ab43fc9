/*
 * Renders the game lobby as one scrolling list: a header card, a sort bar, one card per lobby
 * entry in a user-chosen order, and a bottom spacer. The card order is read from local storage
 * once and kept in remembered state. That state is shared by the list, the long-press drag
 * gesture, the sort bar and the per-card up and down moves. Entries with a game kind become game
 * cards; the three table games list their tables inline with join and watch buttons and a
 * quick-create action, while the others get an open link. Every game action leaves the screen
 * through the callback parameters, whose Boolean and Long carry the join flag and amount chosen in
 * a table row.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.GameTable
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.GameLobbyUiState
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.StatusPill
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.tv.LocalTvContentActive
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.tvClickable

/**
 * Callbacks are passed straight down; onOpenTable gets true only from a row whose table action is
 * "join", and the watch button always sends false and 0.
 */
@Composable
fun GameLobbyScreen(
    state: PortalUiState,
    lobbyState: GameLobbyUiState,
    chatOpen: Boolean,
    chatEnabled: Boolean,
    onChatToggle: (Boolean) -> Unit,
    onOpenGame: (GameKind) -> Unit,
    onOpenDice: () -> Unit,
    onOpenTable: (GameKind, GameTable, Boolean, Long) -> Unit,
    onCreateTable: (GameKind, Long) -> Unit,
    onStartHorseRace: (Long) -> Unit
) {
    // The context is needed to load and save the card order and is handed to the move, sort and
    // amount helpers.
    val context = LocalContext.current
    // The list state is read during a drag to look up the dragged card's measured height in the
    // visible items.
    val listState = rememberLazyListState()
    // 排序模式：开启后可长按拖动卡片调整顺序
    val sortEditingState = remember { mutableStateOf(false) }
    // Each value is kept both as its holder and as a delegate, because the holders are passed to
    // helpers such as SortBarItem and MoveEntryUp, which then write the same state this screen
    // reads.
    val sortEditing by sortEditingState
    // 大厅卡片顺序，启动时从本地读取
    val orderedEntriesState = remember { mutableStateOf(loadLobbyOrder(context)) }
    var orderedEntries by orderedEntriesState
    // 当前正在拖动的卡片
    val draggingEntryState = remember { mutableStateOf<LobbyEntry?>(null) }
    // Null means no drag is in progress; a card is drawn offset only when it equals this entry.
    var draggingEntry by draggingEntryState
    // 当前拖动卡片相对原位置的累计纵向偏移
    val dragOffsetState = remember { mutableFloatStateOf(0f) }
    // Measured in pixels and reset to 0 at drag start, drag end and cancel.
    var dragOffset by dragOffsetState

    // 归一化新顺序后立即持久化
    fun updateOrder(entries: List<LobbyEntry>) {
        updateOrder(context, orderedEntriesState, entries)
    }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            LobbyHero(
                state = state,
                lobbyState = lobbyState,
                chatOpen = chatOpen,
                chatEnabled = chatEnabled,
                onChatToggle = onChatToggle
            )
        }
        // The sort bar switches the reorder mode and restores the default order.
        item {
            SortBarItem(draggingEntryState, dragOffsetState, sortEditingState, context, orderedEntriesState)
        }
        // Keying items by entry.storageKey keeps each card's identity while orderedEntries is reordered
        // mid-drag. Without it, the dragged card's pointerInput and draggingEntry match would move
        // to whatever now sits at that index.
        items(orderedEntries, key = { it.storageKey }) { entry ->
            val dragging = sortEditing && draggingEntry == entry
            // graphicsLayer only shifts where the card is drawn, not its layout slot, so
            // neighbours keep their places until the list itself is reordered.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer { translationY = if (dragging) dragOffset else 0f }
                    .pointerInput(entry, sortEditing) {
                        // pointerInput is keyed on sortEditing, so toggling sort mode restarts
                        // this block. Outside sort mode it returns at once and no long-press drag
                        // is detected. Swaps change orderedEntries live but are saved only in
                        // onDragEnd. onDragCancel just clears the drag state and leaves the
                        // reordered list unsaved until the next drag end or move.
                        if (!sortEditing) return@pointerInput
                        // 拖过相邻卡片一半高度时与其交换位置
                        detectDragGesturesAfterLongPress(
                            onDragStart = {
                                draggingEntry = entry
                                dragOffset = 0f
                            },
                            onDrag = { change, amount ->
                                change.consume()
                                dragOffset += amount.y
                                val entries = orderedEntries
                                val index = entries.indexOf(entry)
                                val itemSize = listState.layoutInfo.visibleItemsInfo
                                    .firstOrNull { it.key == entry.storageKey }?.size ?: size.height
                                if (index >= 0 && index < entries.lastIndex && dragOffset > itemSize / 2f) {
                                    // Only one swap can happen per drag event. The height comes
                                    // from the lazy list's measured item, or from this box's own
                                    // height when the card is not among the visible items.
                                    // Example: [A, B, C] with B dragged down and a height of 180
                                    // px: at an offset of 95 (over 90) the list becomes [A, C, B].
                                    // The index < lastIndex guard keeps the last card from moving
                                    // past the end.
                                    orderedEntries = entries.toMutableList().apply { add(index + 1, removeAt(index)) }
                                    // Taking one item height off keeps the card under the finger:
                                    // in the example, 95 - 180 = -85, so B is drawn 85 px above
                                    // its new slot, where it was before the swap.
                                    dragOffset -= itemSize
                                } else if (index > 0 && dragOffset < -itemSize / 2f) {
                                    // This mirrors the downward case; index > 0 stops the first
                                    // card from moving above the top.
                                    orderedEntries = entries.toMutableList().apply { add(index - 1, removeAt(index)) }
                                    // Adding the height back keeps the drawn position continuous,
                                    // just as in the downward swap.
                                    dragOffset += itemSize
                                }
                            },
                            onDragEnd = {
                                draggingEntry = null
                                dragOffset = 0f
                                updateOrder(orderedEntries)
                            },
                            onDragCancel = {
                                draggingEntry = null
                                dragOffset = 0f
                            }
                        )
                    }
            ) {
                // While sorting, each card carries its position and the up and down moves, which
                // save the new order at once.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The sort row exists only in sort mode, so leaving the mode hides the
                    // position and move controls on every card.
                    if (sortEditing) {
                        // The position is looked up again on each composition, so it follows every
                        // live swap made by a drag.
                        val position = orderedEntries.indexOf(entry)
                        // The move helpers capture this position together with the order holder.
                        // First and last come from the same index, so in a one-entry list both are
                        // true.
                        LobbySortRow(
                            entry = entry,
                            position = position,
                            isFirst = position == 0,
                            isLast = position == orderedEntries.lastIndex,
                            onMoveUp = MoveEntryUp(position, orderedEntriesState, context),
                            onMoveDown = MoveEntryDown(position, orderedEntriesState, context)
                        )
                    }
                    // Every entry without a game kind renders the dice card.
                    when (val kind = entry.gameKind) {
                        // The dice card gets neither busy nor loading state, so its buttons stay
                        // enabled while other actions run.
                        null -> DiceLobbyCard(onOpenDice = onOpenDice)
                        else -> LobbyGameCard(
                            kind = kind,
                            snapshot = lobbyState.games[kind],
                            selected = state.selectedGame == kind,
                            loading = lobbyState.loading,
                            busy = state.busy,
                            onOpenGame = { onOpenGame(kind) },
                            onOpenTable = { table, join, amount -> onOpenTable(kind, table, join, amount) },
                            onCreateTable = { amount -> onCreateTable(kind, amount) },
                            onStartHorseRace = onStartHorseRace
                        )
                    }
                }
            }
        }
        // The spacer adds room below the last card on top of the list's vertical content padding.
        item {
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * Both the header button and the wide link below it call the same onOpenDice.
 */
@Composable
internal fun DiceLobbyCard(
    onOpenDice: () -> Unit
) {
    // The focus listener sits outside focusGroup, so hasFocus is true while the card or any child
    // inside it holds focus.
    var hasFocusedChild by remember { mutableStateOf(false) }
    val borderWidth = if (hasFocusedChild) 3.dp else 1.dp
    val borderColor = if (hasFocusedChild) HDSkyCyan else HDSkyGold.copy(alpha = 0.68f)
    // With focus inside, the border becomes 3 dp and cyan; otherwise it is 1 dp in translucent
    // gold.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { hasFocusedChild = it.hasFocus }
            .focusGroup(),
        shape = RoundedCornerShape(24.dp),
        color = HDSkyPanel.copy(alpha = 0.94f),
        border = BorderStroke(borderWidth, borderColor)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("🎲", fontSize = 32.sp)
                Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(
                        "掷骰子",
                        color = HDSkyText,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text(
                        "论坛下注 · 支持多选项批量回帖",
                        color = HDSkyMuted,
                        fontSize = 12.sp
                    )
                }
                TvButton(
                    onClick = onOpenDice,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = HDSkyGold
                    ),
                    contentPadding = PaddingValues(horizontal = 13.dp, vertical = 7.dp)
                ) {
                    Text("进入")
                }
            }
            // This full-width clickable surface gives a larger target that does the same thing as
            // the button above.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .tvClickable(onClick = onOpenDice),
                shape = RoundedCornerShape(18.dp),
                color = HDSkyBackground.copy(alpha = 0.44f),
                border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.34f))
            ) {
                Text(
                    "进入掷骰子页面",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    color = HDSkyGold,
                    fontSize = 12.sp
                )
            }
        }
    }
}

@Composable
internal fun LobbyHero(
    state: PortalUiState,
    lobbyState: GameLobbyUiState,
    chatOpen: Boolean,
    chatEnabled: Boolean,
    onChatToggle: (Boolean) -> Unit
) {
    // This tracks focus the same way as the game cards, but only the border width and its cyan
    // alpha change.
    var hasFocusedChild by remember { mutableStateOf(false) }
    val borderWidth = if (hasFocusedChild) 3.dp else 1.dp
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { hasFocusedChild = it.hasFocus }
            .focusGroup(),
        shape = RoundedCornerShape(26.dp),
        color = HDSkyPanel.copy(alpha = 0.96f),
        border = BorderStroke(borderWidth, HDSkyCyan.copy(alpha = if (hasFocusedChild) 1f else 0.28f))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(
                    "HDSKY 游戏大厅",
                    color = HDSkyText,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    "选一款游戏，查看牌局、报名、观战或直接开始",
                    color = HDSkyMuted,
                    fontSize = 12.sp
                )
                // The balance is taken from the portal wallet and formatted with formatNumber.
                Text(
                    text = "银元 ${formatNumber(state.wallet.balance)}",
                    color = HDSkyGold,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Loading takes precedence over an error, so a sync that is running with an
                // earlier error still shows the first label.
                val status = when {
                    lobbyState.loading -> "同步中"
                    lobbyState.error != null -> "部分可用"
                    else -> "实时在线"
                }
                // The colour is chosen by comparing the label text, so any change to the online
                // label must be made in both places.
                StatusPill(
                    status,
                    if (status == "实时在线") HDSkyMint else HDSkyCyan
                )
                // The chat toggle is shown only when chat is enabled, and the open state and
                // toggle callback pass through unchanged.
                if (chatEnabled) {
                    GameChatToggle(chatOpen, onChatToggle)
                }
            }
        }
    }
}

@Composable
internal fun LobbyGameCard(
    kind: GameKind,
    snapshot: GameSnapshot?,
    selected: Boolean,
    loading: Boolean,
    busy: Boolean,
    onOpenGame: () -> Unit,
    onOpenTable: (GameTable, Boolean, Long) -> Unit,
    onCreateTable: (Long) -> Unit,
    onStartHorseRace: (Long) -> Unit
) {
    // Only these three kinds count as table games; every other kind gets the simple open link
    // instead of the inline tables.
    val tableGame = kind == GameKind.ZHAJINHUA || kind == GameKind.SHOWHAND || kind == GameKind.TENHALF
    val context = LocalContext.current
    // The quick ante for this kind feeds both the quick-create subtitle and the create action.
    val quickAnte = rememberedGameAmount(context, kind)
    // 用 rememberSaveable 跨配置变更（屏幕旋转等）保留输入框草稿，避免丢失用户正在编辑的金额。
    val tenhalfJoinAmountTextState = rememberSaveable(kind) {
        mutableStateOf(rememberedGameAmount(context, GameKind.TENHALF).toString())
    }
    val tenhalfJoinAmountText by tenhalfJoinAmountTextState
    // Empty text, or digits too long for a Long, give null and then 0, which falls outside the
    // valid range.
    val tenhalfJoinAmount = tenhalfJoinAmountText.toLongOrNull() ?: 0L
    // Both bounds are inclusive: "100" and "10000" pass, while "99" and "10001" do not.
    val tenhalfJoinValid = tenhalfJoinAmount in 100L..10_000L
    val accent = if (selected) HDSkyCyan else HDSkyLine
    var hasFocusedChild by remember { mutableStateOf(false) }
    val enterRequester = remember { FocusRequester() }

    // TV 端选中的卡片：等一帧后把焦点交给进入按钮。
    val preferEnter = LocalTvContentActive.current && selected
    // The effect restarts whenever preferEnter changes but acts only when it turns true. Waiting
    // one frame lets the enter button be composed with its requester attached before focus is
    // requested.
    LaunchedEffect(preferEnter) {
        if (preferEnter) {
            withFrameNanos { }
            enterRequester.requestFocus()
        }
    }

    val borderWidth = if (hasFocusedChild) 3.dp else 1.dp
    // Without focus, a selected card uses the cyan accent at 0.72 alpha and any other card uses
    // the line colour at 0.68.
    val borderColor = if (hasFocusedChild) HDSkyCyan else accent.copy(alpha = if (selected) 0.72f else 0.68f)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { hasFocusedChild = it.hasFocus }
            .focusGroup(),
        shape = RoundedCornerShape(24.dp),
        color = HDSkyPanel.copy(alpha = 0.94f),
        border = BorderStroke(borderWidth, borderColor)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            // 头部：图标 + 名称 + 标签 + 进入按钮
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(gameIcon(kind), fontSize = 32.sp)
                Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(
                        gameName(kind),
                        color = HDSkyText,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text(
                        gameTagline(kind),
                        color = HDSkyMuted,
                        fontSize = 12.sp
                    )
                }
                TvButton(
                    onClick = onOpenGame,
                    modifier = Modifier.focusRequester(enterRequester),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = HDSkyCyan
                    ),
                    contentPadding = PaddingValues(horizontal = 13.dp, vertical = 7.dp)
                ) {
                    // Table games and other games differ only in the button label; both call
                    // onOpenGame.
                    Text(if (tableGame) "进入牌桌" else "进入游戏")
                }
            }
            if (tableGame) {
                // A null snapshot gives an empty list, and the section badge counts every table,
                // even though at most four rows are shown.
                val tables = snapshot?.tables.orEmpty()
                // 牌桌类游戏在大厅内联展示牌局，可直接报名或观战。
                SectionTitle(
                    "当前牌局",
                    "可报名或观战，不切换页面",
                    "${tables.size} 桌"
                )
                // The amount field appears only for TENHALF when at least one table is joinable.
                // When it is hidden, the current amount is still passed to each row.
                if (kind == GameKind.TENHALF &&
                    (snapshot?.tables.orEmpty().any { it.action == "join" })
                ) {
                    // Non-digit characters are dropped as typed, so the text only ever holds
                    // digits or is empty; a valid amount is remembered for the next visit.
                    TvOutlinedTextField(
                        value = tenhalfJoinAmountText,
                        onValueChange = TenhalfAmountChange(tenhalfJoinAmountTextState, context),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("加入金额") },
                        suffix = { Text("银元") },
                        supportingText = { Text("可填 100 - 10000 银元") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number
                        ),
                        singleLine = true
                    )
                }
                // For kinds other than TENHALF the validity flag is forced true, so only a TENHALF
                // join is gated by the amount range.
                if (tables.isNotEmpty()) {
                    // 最多展示 4 桌
                    tables.take(4).forEach { table ->
                        LobbyTableRow(
                            table = table,
                            busy = busy,
                            tenhalfJoinAmount = tenhalfJoinAmount,
                            tenhalfJoinValid = kind != GameKind.TENHALF || tenhalfJoinValid,
                            onOpenTable = onOpenTable
                        )
                    }
                } else if (loading) {
                    // The loading text appears only when there are no tables yet; tables that are
                    // already shown take precedence.
                    Text("正在同步牌桌状态…", color = HDSkyMuted, fontSize = 12.sp)
                } else {
                    Text("暂时没有可展示的牌局，进入游戏后可创建新桌", color = HDSkyMuted, fontSize = 12.sp)
                }
                // ZHAJINHUA and SHOWHAND label the amount as the last ante, and TENHALF labels it
                // as the default bet limit. The click is built from the context, the kind, the
                // quick ante and the create callback.
                LobbyQuickAction(
                    title = "快速创建牌局",
                    subtitle = (if (kind == GameKind.ZHAJINHUA || kind == GameKind.SHOWHAND) "上次底注" else "默认下注上限") +
                        " ${formatNumber(quickAnte)} 银元 · 创建后进入专属页面",
                    buttonText = "直接创建",
                    busy = busy,
                    onClick = LobbyGameCardCreateTable(context, kind, quickAnte, onCreateTable)
                )
            } else {
                // Every non-table game gets this link, which opens the game the same way as the
                // header button.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvClickable(onClick = onOpenGame),
                    shape = RoundedCornerShape(18.dp),
                    color = HDSkyBackground.copy(alpha = 0.44f),
                    border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.34f))
                ) {
                    Text(
                        "进入${gameName(kind)}页面",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        color = HDSkyGold,
                        fontSize = 12.sp
                    )
                }
                // Only HORSE adds a quick race, and it always starts with a fixed entry amount of
                // 100.
                if (kind == GameKind.HORSE) {
                    LobbyQuickAction(
                        title = "快速开养马赛",
                        subtitle = "默认报名额 100 银元 · 需要先认养马匹",
                        buttonText = "直接开赛",
                        busy = busy,
                        onClick = { onStartHorseRace(100) }
                    )
                }
            }
        }
    }
}

/**
 * 大厅卡片内的快捷动作行（快速创建 / 快速开赛）。
 */
@Composable
private fun LobbyQuickAction(
    title: String,
    subtitle: String,
    buttonText: String,
    busy: Boolean,
    onClick: () -> Unit
) {
    // A plain surface whose only interactive part is the button on the right.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(17.dp),
        color = HDSkyBackground.copy(alpha = 0.38f),
        border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.32f))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(title, color = HDSkyGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The subtitle is limited to two lines and ellipsized so that long amounts cannot
                // push the button out of the row.
                Text(
                    subtitle,
                    color = HDSkyMuted,
                    fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            // The button is disabled while busy, so no quick action can start during another
            // request.
            TvButton(
                onClick = onClick,
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(
                    containerColor = HDSkyGold
                ),
                contentPadding = PaddingValues(horizontal = 11.dp, vertical = 7.dp)
            ) {
                Text(buttonText)
            }
        }
    }
}

/**
 * 大厅内联的牌桌行：提供报名/继续与观战两个动作。
 */
@Composable
private fun LobbyTableRow(
    table: GameTable,
    busy: Boolean,
    tenhalfJoinAmount: Long,
    tenhalfJoinValid: Boolean,
    onOpenTable: (GameTable, Boolean, Long) -> Unit
) {
    // Only the exact action strings "join" and "joined" enable the first button; any other value
    // leaves the table watch-only.
    val canJoin = table.action == "join"
    val alreadyJoined = table.action == "joined"
    // A table that cannot be joined gets the same translucent colour as the disabled state.
    val joinColor = if (canJoin) HDSkyCyan else if (alreadyJoined) HDSkyMint else HDSkyBackground.copy(alpha = 0.36f)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = HDSkyPanelSoft.copy(alpha = 0.88f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.72f))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Tables are labelled by their round id.
                    Text("牌桌 #${table.roundId}", color = HDSkyText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    StatusPill(gamePhaseLabel(table.phase), if (canJoin) HDSkyMint else HDSkyGold)
                }
                // This line shows the ante, the seats taken out of the maximum, and the pot, with
                // the amounts formatted by formatNumber.
                Text(
                    "底注 ${formatNumber(table.ante)} · ${table.players}/${table.maxPlayers} 人 · 奖池 ${formatNumber(table.pot)}",
                    color = HDSkyMuted,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // Enabled cases: "join" needs a valid amount and not busy; "joined" needs only not
            // busy and ignores the amount; any other action is never enabled. Continuing still
            // passes the current amount, with the join flag false.
            TvButton(
                onClick = { onOpenTable(table, canJoin, tenhalfJoinAmount) },
                enabled = !busy && (canJoin || alreadyJoined) && (!canJoin || tenhalfJoinValid),
                colors = ButtonDefaults.buttonColors(
                    containerColor = joinColor,
                    disabledContainerColor = HDSkyBackground.copy(alpha = 0.36f)
                ),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
            ) {
                // The busy label comes first, so a joinable table shows the waiting text while a
                // request is running.
                Text(
                    when {
                        busy -> "请稍候"
                        canJoin -> "报名"
                        alreadyJoined -> "继续"
                        else -> "不可报名"
                    }
                )
            }
            // Watching is allowed at any table whatever its action, and is blocked only while
            // busy.
            TvOutlinedButton(
                onClick = { onOpenTable(table, false, 0L) },
                enabled = !busy,
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = HDSkyGold.copy(alpha = 0.12f),
                    contentColor = HDSkyGold
                ),
                border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.82f)),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
            ) {
                Text("观战")
            }
        }
    }
}
