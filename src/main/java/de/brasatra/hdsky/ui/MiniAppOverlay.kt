/*
 * Shows a floating mini app: while collapsed it is a small circular button at the top end of the
 * screen, and once opened it is a panel with games and chat sections that can be dragged and
 * resized. FloatingMiniApp keeps the panel's position and size in four saveable float states that
 * start from the stored layout. Each composition it checks them against the box constraints before
 * drawing. Drags on the panel's title area and corner handle report pointer deltas through
 * onMoveWindow and onResizeWindow. movePanel and resizePanel read the current state values, clamp
 * the results, write them back and save the layout. Chat polling is requested only while the panel
 * is open on the chat section, and it is turned off when the composable leaves composition.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.ChatComposer
import de.brasatra.hdsky.ui.screens.ChatMessageList
import de.brasatra.hdsky.ui.tv.TvButton

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FloatingMiniApp(
    state: PortalUiState,
    playerVisible: Boolean,
    onOpenTab: (AppTab) -> Unit,
    onSelectGame: (GameKind) -> Unit,
    onGameAction: (String, Long, Long) -> Unit,
    onHorseAction: (String, String) -> Unit,
    onHorseRaceAction: (String, Long) -> Unit,
    onDraftChange: (String) -> Unit,
    onSendChat: () -> Unit,
    onReplyChat: (ChatMessage) -> Unit,
    onCancelReply: () -> Unit,
    onChatPollingChanged: (Boolean) -> Unit,
    onPrepareMiniApp: (GameKind, (GameKind) -> Unit) -> Unit,
    panelOpacity: Float,
    onLongPressSystemOverlay: () -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Starts collapsed. rememberSaveable keeps the open or closed state across configuration
    // changes, but nothing here stores it anywhere else.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // The stored section is read only on first composition; after that the saved instance state
    // wins. onTabChange both updates this value and stores the new section, so the two stay in
    // step.
    var miniTab by rememberSaveable { mutableStateOf(loadMiniAppSection(context)) }
    // Kept as MutableFloatState objects rather than only as delegated values, because movePanel
    // and resizePanel receive the state objects and write floatValue directly from gesture
    // callbacks outside composition.
    val panelXState = rememberSaveable { mutableFloatStateOf(loadMiniAppPanelX(context)) }
    val panelYState = rememberSaveable { mutableFloatStateOf(loadMiniAppPanelY(context)) }
    val panelWidthState = rememberSaveable { mutableFloatStateOf(loadMiniAppPanelWidth(context)) }
    val panelHeightState = rememberSaveable { mutableFloatStateOf(loadMiniAppPanelHeight(context)) }
    val panelX by panelXState
    val panelY by panelYState
    val panelWidthDp by panelWidthState
    val panelHeightDp by panelHeightState

    // Re-runs whenever expanded or miniTab changes, so polling is true only while the panel is
    // open on CHAT; collapsing the panel or switching to GAMES turns it off.
    LaunchedEffect(expanded, miniTab) {
        onChatPollingChanged(expanded && miniTab == MiniAppSection.CHAT)
    }
    // Keyed on Unit, so it runs once per entry into composition; onDispose makes sure polling is
    // switched off when the mini app leaves the screen, even if the panel was still open on chat.
    DisposableEffect(Unit) {
        onDispose {
            onChatPollingChanged(false)
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(10f)
    ) {
        // While the player is visible the collapsed button is dimmed to half alpha and pushed down
        // and further in from the top-end corner.
        val iconAlpha = if (playerVisible) 0.5f else 1f
        val contentTopPadding = if (playerVisible) 72.dp else 8.dp
        val contentEndPadding = if (playerVisible) 24.dp else 20.dp
        val iconSize = 29.dp
        // A 12dp margin is subtracted from the box size. The same 12f appears in maxX, maxY and in
        // resizePanel, and all of them must change together.
        val availableWidth = (maxWidth - 12.dp).value
        // Stored width is checked every composition: NaN or infinity falls back to the default
        // width, and any other value is clamped between the minimum and the available width. The
        // upper bound is raised to the minimum when the screen is too narrow, which keeps coerceIn
        // from getting an empty range. Example: maxWidth 400dp gives availableWidth 388, so a
        // stored 500 becomes 388.
        val safePanelWidth = panelWidthDp
            .takeIf { value -> !value.isInfinite() && !value.isNaN() }
            ?.coerceIn(MINI_APP_PANEL_MIN_WIDTH_DP, availableWidth.coerceAtLeast(MINI_APP_PANEL_MIN_WIDTH_DP))
            ?: MINI_APP_PANEL_DEFAULT_WIDTH_DP.coerceAtMost(availableWidth.coerceAtLeast(MINI_APP_PANEL_MIN_WIDTH_DP))
        val availableHeight = (maxHeight - 12.dp).value
        val safePanelHeight = panelHeightDp
            .takeIf { value -> !value.isInfinite() && !value.isNaN() }
            ?.coerceIn(MINI_APP_PANEL_MIN_HEIGHT_DP, availableHeight.coerceAtLeast(MINI_APP_PANEL_MIN_HEIGHT_DP))
            ?: MINI_APP_PANEL_DEFAULT_HEIGHT_DP.coerceAtMost(availableHeight.coerceAtLeast(MINI_APP_PANEL_MIN_HEIGHT_DP))
        // Largest left offset that keeps the panel plus the 12dp margin inside the box; it is
        // floored at 0 for panels as wide as the screen. Example: maxWidth 400 and width 300 give
        // maxX 88.
        val maxX = (maxWidth.value - safePanelWidth - 12f).coerceAtLeast(0f)
        val maxY = (maxHeight.value - safePanelHeight - 12f).coerceAtLeast(0f)
        // A stored X outside 0..maxX is pulled back in. NaN or infinity puts the panel at maxX, so
        // with the numbers above a stored 120 or a NaN both become 88, flush right.
        val safePanelX = panelX
            .takeIf { value -> !value.isInfinite() && !value.isNaN() }
            ?.coerceIn(0f, maxX)
            ?: maxX
        // An invalid Y falls back to 72dp from the top, or to maxY if the box is too short for
        // that.
        val safePanelY = panelY
            .takeIf { value -> !value.isInfinite() && !value.isNaN() }
            ?.coerceIn(0f, maxY)
            ?: 72f.coerceAtMost(maxY)

        // Position and size are passed in already clamped, so the panel is never drawn off-screen
        // even if the stored layout came from a larger screen.
        if (expanded) {
            // The move and resize actions are built from this composition's clamped values and
            // from the live state objects, and they are rebuilt on every recomposition.
            // MiniAppPanel reads them through rememberUpdatedState so its long-lived gesture loops
            // always call the newest ones.
            MiniAppPanel(
                state = state,
                section = miniTab,
                width = safePanelWidth.dp,
                height = safePanelHeight.dp,
                panelOpacity = panelOpacity,
                onTabChange = { section ->
                    miniTab = section
                    saveMiniAppSection(context, section)
                },
                onClose = {
                    expanded = false
                },
                onOpenTab = onOpenTab,
                onSelectGame = { game ->
                    saveMiniAppGame(context, game)
                    onSelectGame(game)
                },
                onGameAction = onGameAction,
                onHorseAction = onHorseAction,
                onHorseRaceAction = onHorseRaceAction,
                onDraftChange = onDraftChange,
                onSendChat = onSendChat,
                onReplyChat = onReplyChat,
                onCancelReply = onCancelReply,
                onMoveWindow = PanelMoveAction(
                    density, maxX, safePanelX, maxY, safePanelY, safePanelWidth.dp, safePanelHeight.dp,
                    panelXState, panelYState, context,
                ),
                onResizeWindow = PanelResizeAction(
                    density, availableWidth.dp, safePanelWidth.dp, availableHeight.dp, safePanelHeight.dp, this,
                    maxX, safePanelX, maxY, safePanelY, panelWidthState, panelHeightState, panelXState, panelYState, context,
                ),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = safePanelX.dp, y = safePanelY.dp)
            )
        } else {
            // The collapsed form is an empty Surface used as a round tap target. A tap asks the
            // host to prepare the section's default game, and a long press goes straight to
            // onLongPressSystemOverlay.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = contentTopPadding, end = contentEndPadding)
                    .size(iconSize)
                    .clip(CircleShape)
                    .combinedClickable(
                        onClick = {
                            onPrepareMiniApp(miniTab.defaultGame) { game ->
                                saveMiniAppGame(context, game)
                                // The panel opens only when onPrepareMiniApp calls back. If it
                                // never calls the callback, the button stays collapsed; the game
                                // it hands back is stored first.
                                expanded = true
                            }
                        },
                        onLongClick = onLongPressSystemOverlay
                    )
                    .alpha(iconAlpha),
                shape = CircleShape,
                color = HDSkyCyan.copy(alpha = 0.92f),
                tonalElevation = 0.dp,
                shadowElevation = 4.dp,
                border = BorderStroke(0.5.dp, HDSkyText.copy(alpha = 0.6f))
            ) {}
        }
    }
}

/**
 * Moves the panel by a drag of [dx], [dy]. It reads panelX and panelY at call time instead of the
 * safe values captured at composition: several drag events can land before the next recomposition,
 * and the captured values would drop the earlier deltas. The layout is saved on every delta.
 */
internal fun movePanel(
    maxPanelX: Float,
    safePanelX: Float,
    maxPanelY: Float,
    safePanelY: Float,
    safePanelWidthDp: Dp,
    safePanelHeightDp: Dp,
    panelX: MutableFloatState,
    panelY: MutableFloatState,
    context: Context,
    dx: Dp,
    dy: Dp,
) {
    // The live state is checked again here because it may hold a value from an earlier drag delta,
    // or a stored value that was never sanitised.
    val oldX = panelX.floatValue
        .takeIf { value -> !value.isInfinite() && !value.isNaN() }
        ?.coerceIn(0f, maxPanelX)
        ?: safePanelX
    val oldY = panelY.floatValue
        .takeIf { value -> !value.isInfinite() && !value.isNaN() }
        ?.coerceIn(0f, maxPanelY)
        ?: safePanelY
    // Each delta is clamped on its own. Example: with maxPanelX 88 and oldX 80, a dx of 20 gives
    // 88, and a later dx of -5 then gives 83, not 95.
    val newX = (oldX + dx.value).coerceIn(0f, maxPanelX)
    val newY = (oldY + dy.value).coerceIn(0f, maxPanelY)
    // Writing the state triggers recomposition, where FloatingMiniApp re-clamps the value against
    // the current box size.
    panelX.floatValue = newX
    panelY.floatValue = newY
    saveMiniAppPanelLayout(context, newX, newY, safePanelWidthDp.value, safePanelHeightDp.value)
}

/**
 * Resizes the panel by a drag of [dx], [dy] within the box's bounds. A resize also clamps the
 * position to the new maxX and maxY so the panel stays on screen.
 */
internal fun resizePanel(
    availableWidthDp: Dp,
    safePanelWidthDp: Dp,
    availableHeightDp: Dp,
    safePanelHeightDp: Dp,
    boxScope: BoxWithConstraintsScope,
    maxPanelX: Float,
    safePanelX: Float,
    maxPanelY: Float,
    safePanelY: Float,
    panelWidthDp: MutableFloatState,
    panelHeightDp: MutableFloatState,
    panelX: MutableFloatState,
    panelY: MutableFloatState,
    context: Context,
    dx: Dp,
    dy: Dp,
) {
    // The bounds here are the values captured at composition, while the box size comes from
    // boxScope, which is read at call time.
    val availableWidth = availableWidthDp.value
    val availableHeight = availableHeightDp.value
    // Same fallback rule as the width check in FloatingMiniApp: an invalid stored width falls back
    // to the width captured at composition.
    val oldWidth = panelWidthDp.floatValue
        .takeIf { value -> !value.isInfinite() && !value.isNaN() }
        ?.coerceIn(MINI_APP_PANEL_MIN_WIDTH_DP, availableWidth.coerceAtLeast(MINI_APP_PANEL_MIN_WIDTH_DP))
        ?: safePanelWidthDp.value
    val oldHeight = panelHeightDp.floatValue
        .takeIf { value -> !value.isInfinite() && !value.isNaN() }
        ?.coerceIn(MINI_APP_PANEL_MIN_HEIGHT_DP, availableHeight.coerceAtLeast(MINI_APP_PANEL_MIN_HEIGHT_DP))
        ?: safePanelHeightDp.value
    // Width and height change by the raw delta and stay between the minimum and the available
    // size, so dragging the handle left or up shrinks the panel.
    val newWidth = (oldWidth + dx.value).coerceIn(MINI_APP_PANEL_MIN_WIDTH_DP, availableWidth.coerceAtLeast(MINI_APP_PANEL_MIN_WIDTH_DP))
    val newHeight = (oldHeight + dy.value).coerceIn(MINI_APP_PANEL_MIN_HEIGHT_DP, availableHeight.coerceAtLeast(MINI_APP_PANEL_MIN_HEIGHT_DP))
    // Bounds are recomputed for the new size, because a wider panel leaves less room to its right.
    // Example: box 400, width 300 plus dx 50 gives 350 and newMaxX 38.
    val newMaxX = (boxScope.maxWidth.value - newWidth - 12f).coerceAtLeast(0f)
    val newMaxY = (boxScope.maxHeight.value - newHeight - 12f).coerceAtLeast(0f)
    // The position is first checked against the old bounds, then clamped to the new ones. With the
    // example above, an X of 88 becomes 38, so growing the panel pushes it left instead of past
    // the edge.
    val newX = (panelX.floatValue
        .takeIf { value -> !value.isInfinite() && !value.isNaN() }
        ?.coerceIn(0f, maxPanelX)
        ?: safePanelX).coerceIn(0f, newMaxX)
    val newY = (panelY.floatValue
        .takeIf { value -> !value.isInfinite() && !value.isNaN() }
        ?.coerceIn(0f, maxPanelY)
        ?: safePanelY).coerceIn(0f, newMaxY)
    // Size and position are written together and saved as one layout, so a restored layout never
    // pairs a new size with a position that is off-screen for it.
    panelWidthDp.floatValue = newWidth
    panelHeightDp.floatValue = newHeight
    panelX.floatValue = newX
    panelY.floatValue = newY
    saveMiniAppPanelLayout(context, newX, newY, newWidth, newHeight)
}

@Composable
private fun MiniAppPanel(
    state: PortalUiState,
    section: MiniAppSection,
    width: Dp,
    height: Dp,
    panelOpacity: Float,
    onTabChange: (MiniAppSection) -> Unit,
    onClose: () -> Unit,
    onOpenTab: (AppTab) -> Unit,
    onSelectGame: (GameKind) -> Unit,
    onGameAction: (String, Long, Long) -> Unit,
    onHorseAction: (String, String) -> Unit,
    onHorseRaceAction: (String, Long) -> Unit,
    onDraftChange: (String) -> Unit,
    onSendChat: () -> Unit,
    onReplyChat: (ChatMessage) -> Unit,
    onCancelReply: () -> Unit,
    onMoveWindow: (dx: Float, dy: Float) -> Unit,
    onResizeWindow: (dw: Float, dh: Float) -> Unit,
    modifier: Modifier
) {
    // The pointerInput blocks below are keyed on Unit and are never restarted. Without
    // rememberUpdatedState they would keep calling the first lambdas, whose clamped values date
    // from the first composition.
    val currentOnMoveWindow by rememberUpdatedState(onMoveWindow)
    val currentOnResizeWindow by rememberUpdatedState(onResizeWindow)
    // Opacity is clamped to at least MINI_APP_MIN_OPACITY, so a setting of 0 cannot make the panel
    // fully transparent.
    Surface(
        modifier = modifier
            .width(width)
            .height(height),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel.copy(alpha = panelOpacity.coerceIn(MINI_APP_MIN_OPACITY, 1f)),
        tonalElevation = 0.dp,
        shadowElevation = 10.dp,
        border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.38f)),
    ) {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            val contentModifier = Modifier
                .fillMaxSize()
                .padding(10.dp)
            // Applied only to the title column, so dragging anywhere else in the content does not
            // move the panel.
            val dragHandleModifier = Modifier
                .pointerInput(Unit) {
                    awaitEachGesture {
                        // The Final pass with requireUnconsumed false lets the drag start even if
                        // the title's children already consumed the down. The gesture then follows
                        // this one pointer and ignores any other fingers.
                        var pointerId = awaitFirstDown(pass = PointerEventPass.Final, requireUnconsumed = false).id
                        while (true) {
                            val event = awaitPointerEvent(pass = PointerEventPass.Final)
                            // Ends the gesture when the tracked pointer is absent from an event,
                            // for example after cancellation.
                            val change = event.changes.firstOrNull { pointer -> pointer.id == pointerId } ?: break
                            // The delta is read even if an earlier pass consumed it. It is in
                            // pixels, because pointer positions are, and it is passed on unchanged
                            // to onMoveWindow.
                            val positionChange = change.positionChangeIgnoreConsumed()
                            if (positionChange != Offset.Zero) {
                                // Consuming each move keeps other handlers that read consumption
                                // from acting on the same drag.
                                change.consume()
                                currentOnMoveWindow(positionChange.x, positionChange.y)
                            }
                            // Checked after the delta is handled, so the last movement before lift
                            // is still applied.
                            if (!change.pressed) break
                        }
                    }
                }
            // A 56dp square in the bottom-end corner. The zIndex and its place after the Column
            // put it above the content, so touches there resize the panel instead of reaching the
            // content below.
            val resizeHandleModifier = Modifier
                .align(Alignment.BottomEnd)
                .size(56.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(HDSkyBackground.copy(alpha = 0.2f))
                .zIndex(2f)
                .pointerInput(Unit) {
                    awaitEachGesture {
                        var pointerId = awaitFirstDown(pass = PointerEventPass.Final, requireUnconsumed = false).id
                        while (true) {
                            val event = awaitPointerEvent(pass = PointerEventPass.Final)
                            val change = event.changes.firstOrNull { pointer -> pointer.id == pointerId } ?: break
                            val positionChange = change.positionChangeIgnoreConsumed()
                            if (positionChange != Offset.Zero) {
                                change.consume()
                                currentOnResizeWindow(positionChange.x, positionChange.y)
                            }
                            if (!change.pressed) break
                        }
                    }
                }

            // The header, navigation and section content are stacked in the padded content area,
            // and the current section's content gets the remaining height through weight.
            Column(
                modifier = contentModifier,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Takes all the width the close button leaves, which makes the whole title
                    // area the drag handle.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .then(dragHandleModifier),
                        verticalArrangement = Arrangement.spacedBy(1.dp)
                    ) {
                        Text(
                            text = "HDSky 小程序",
                            color = HDSkyText,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Text(
                            text = "拖动标题栏移动 · 拖动右下角↘缩放",
                            color = HDSkyMuted,
                            fontSize = 9.sp
                        )
                    }
                    TvButton(
                        onClick = onClose,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = HDSkyBackground.copy(alpha = 0.62f))
                    ) {
                        Text("关闭", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // Tab taps go to onTabChange, which in FloatingMiniApp stores the section and,
                // through its LaunchedEffect, may switch chat polling.
                MiniPrimaryNavigation(section, onTabChange)

                // Only the chosen section is composed. Switching tabs removes the other section's
                // composables along with any state they held.
                when (section) {
                    MiniAppSection.GAMES -> {
                        MiniGameCenter(
                            state = state,
                            modifier = Modifier.weight(1f),
                            onSelectGame = onSelectGame,
                            onGameAction = onGameAction,
                            onHorseAction = onHorseAction,
                            onHorseRaceAction = onHorseRaceAction,
                            onOpenGames = { onOpenTab(AppTab.GAMES) }
                        )
                    }
                    MiniAppSection.CHAT -> {
                        MiniChatCenter(
                            state = state,
                            modifier = Modifier.weight(1f),
                            onDraftChange = onDraftChange,
                            onSend = onSendChat,
                            onReply = onReplyChat,
                            onCancelReply = onCancelReply,
                            onOpenChat = { onOpenTab(AppTab.CHAT) }
                        )
                    }
                }
            }

            // Drawn after the Column so the handle overlays the content's bottom-right corner.
            Box(modifier = resizeHandleModifier, contentAlignment = Alignment.Center) {
                Text("↘", color = HDSkyCyan, fontSize = 18.sp)
            }
        }
    }
}

@Composable
private fun MiniChatCenter(
    state: PortalUiState,
    modifier: Modifier,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onReply: (ChatMessage) -> Unit,
    onCancelReply: () -> Unit,
    onOpenChat: () -> Unit
) {
    // Receives the weight modifier from MiniAppPanel, so it fills whatever height the header and
    // navigation leave.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A blank self nickname falls back to a fixed display label.
            Text(
                text = "以 ${state.chat.selfNickname.ifBlank { "社区用户" }} 发言",
                modifier = Modifier.weight(1f),
                color = HDSkyMuted,
                fontSize = 10.sp
            )
        }
        // The message list takes the leftover height, so the composer and the button below keep
        // their natural size and only the list shrinks when the panel is made smaller.
        ChatMessageList(
            messages = state.chat.messages,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            compact = true,
            onReply = onReply
        )
        // Compact mode. Draft, busy flag and reply target are read from the shared PortalUiState,
        // so the mini composer and any other view of that state show the same draft.
        ChatComposer(
            draft = state.chatDraft,
            busy = state.chatBusy,
            onDraftChange = onDraftChange,
            onSend = onSend,
            compact = true,
            replyTarget = state.chatReplyTarget,
            onCancelReply = onCancelReply
        )
        // Hands off to the full chat tab through onOpenTab. The panel itself stays open.
        TvButton(
            onClick = onOpenChat,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = HDSkyBackground.copy(alpha = 0.72f))
        ) {
            Text("打开完整聊天页", fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}
