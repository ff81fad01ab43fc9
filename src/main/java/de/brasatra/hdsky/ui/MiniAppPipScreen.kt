/*
 * Draws a floating mini-app panel with a draggable title bar, a close button, a section switcher
 * and either a game centre or a compact chat view. The selected section is kept in saveable state
 * and written back through saveMiniAppSection whenever the user or a tabRequest changes it.
 * Effects keyed on authentication, the tab and tabRequest call back into the host: one prepares
 * the last stored game, one toggles chat polling, and one applies and consumes external tab
 * requests. Title-bar drags are forwarded as raw offsets to onMoveWindow, and a random-drop notice
 * from state is overlaid at the bottom.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.ChatComposer
import de.brasatra.hdsky.ui.screens.ChatMessageList
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvTextButton
import kotlin.ranges.coerceIn

private const val TAB_CHAT = "chat"
private const val TAB_GAMES = "games"

@Composable
fun MiniAppPipScreen(
    state: PortalUiState,
    panelOpacity: Float,
    onClose: () -> Unit,
    onOpenMain: () -> Unit,
    onSelectGame: (GameKind) -> Unit,
    onGameAction: (String, Long, Long) -> Unit,
    onHorseAction: (String, String) -> Unit,
    onHorseRaceAction: (String, Long) -> Unit,
    onDraftChange: (String) -> Unit,
    onSendChat: () -> Unit,
    onConsumeRandomDropNotice: () -> Unit = {},
    onReplyChat: (ChatMessage) -> Unit,
    onCancelReply: () -> Unit,
    onChatPollingChanged: (Boolean) -> Unit,
    onPrepareMiniApp: (GameKind, (GameKind) -> Unit) -> Unit,
    tabRequest: String? = null,
    onTabRequestConsumed: () -> Unit = {},
    onMoveWindow: (Float, Float) -> Unit = { _, _ -> },
    showWindowControls: Boolean = false,
) {
    val context = LocalContext.current
    // The stored section is read only when no saved value exists, so after recreation the saved
    // tab wins over the stored one.
    var tab by rememberSaveable { mutableStateOf(loadMiniAppSection(context)) }
    // Reruns whenever authentication flips. Once true, the host is asked to prepare the last
    // stored game, and its callback both persists the game it settles on and forces the GAMES tab,
    // even if chat was showing.
    LaunchedEffect(state.authenticated) {
        if (state.authenticated) {
            onPrepareMiniApp(loadMiniAppGame(context)) { game ->
                saveMiniAppGame(context, game)
                tab = MiniAppSection.GAMES
            }
        }
    }
    // Polling is on only while CHAT is visible and is re-sent on every tab change.
    LaunchedEffect(tab) { onChatPollingChanged(tab == MiniAppSection.CHAT) }
    // An external tab request switches the section once, is persisted and then consumed.
    LaunchedEffect(tabRequest) {
        // An unrecognised non-null request leaves the tab unchanged, yet the current tab is still
        // saved and the request still consumed.
        when (tabRequest) {
            TAB_GAMES -> tab = MiniAppSection.GAMES
            TAB_CHAT -> tab = MiniAppSection.CHAT
        }
        // A null key, as on first composition, neither writes storage nor calls the consumer.
        if (tabRequest != null) {
            saveMiniAppSection(context, tab)
            onTabRequestConsumed()
        }
    }
    // The tab effect never runs on exit, so leaving the composition must switch polling off here
    // or it would stay on.
    DisposableEffect(Unit) { onDispose { onChatPollingChanged(false) } }
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel.copy(alpha = panelOpacity.coerceIn(MINI_APP_MIN_OPACITY, 1f)),
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .pointerInput(Unit) {
                                // Only the weighted title column reacts, so the close button stays
                                // clickable. Each change is consumed so ancestors do not also
                                // handle it, and the delta is passed in pixels.
                                detectDragGestures { change, dragAmount ->
                                    change.consume()
                                    onMoveWindow(dragAmount.x, dragAmount.y)
                                }
                            },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("HDSky 小程序", color = HDSkyText, fontSize = 13.sp)
                        Text("拖动标题栏移动 · 拖动右下角↘缩放", color = HDSkyMuted, fontSize = 9.sp)
                    }
                    TvTextButton(
                        onClick = onClose,
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                    ) {
                        Text("✕", fontSize = 11.sp, maxLines = 1)
                    }
                }
                // A manual switch is persisted immediately, so it is also the section loaded next
                // time.
                MiniPrimaryNavigation(tab) { section ->
                    tab = section
                    saveMiniAppSection(context, section)
                }
                when (tab) {
                    // The game is saved before onSelectGame runs, so loadMiniAppGame returns it on
                    // the next authenticated start.
                    MiniAppSection.GAMES -> MiniGameCenter(
                        state,
                        Modifier.weight(1f),
                        { game ->
                            saveMiniAppGame(context, game)
                            onSelectGame(game)
                        },
                        onGameAction,
                        onHorseAction,
                        onHorseRaceAction,
                        onOpenMain,
                    )
                    // weight(1f) gives the section all height left after the header and
                    // navigation.
                    MiniAppSection.CHAT -> MiniPipChat(state, Modifier.weight(1f), onDraftChange, onSendChat, onReplyChat, onCancelReply, onOpenMain)
                    else -> {}
                }
            }
            // Only the corner marker is drawn here; no gesture is attached in this composable.
            if (showWindowControls) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(30.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("↘", color = HDSkyCyan, fontSize = 18.sp)
                }
            }
            // Declared last in the Box, the notice draws above the content; dismissal goes through
            // onConsumeRandomDropNotice.
            state.randomDropNotice?.let { notice ->
                RandomDropNotice(notice, onConsumeRandomDropNotice, Modifier.align(Alignment.BottomCenter))
            }
        }
    }
}

/**
 * Lays out the chat section from top to bottom: an identity line, the message list, the draft
 * composer and a button that opens the main window through onOpenChat.
 */
@Composable
private fun MiniPipChat(state: PortalUiState, modifier: Modifier, onDraftChange: (String) -> Unit, onSend: () -> Unit, onReply: (ChatMessage) -> Unit, onCancelReply: () -> Unit, onOpenChat: () -> Unit) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A blank nickname falls back to the default community-user label.
            Text("以 ${state.chat.selfNickname.ifBlank { "社区用户" }} 发言", Modifier.weight(1f), color = HDSkyMuted, fontSize = 9.sp)
        }
        // The list takes the remaining height, so the composer and button keep their natural size
        // at the bottom.
        ChatMessageList(state.chat.messages, Modifier.weight(1f).fillMaxWidth(), true, onReply)
        ChatComposer(state.chatDraft, state.chatBusy, onDraftChange, onSend, true, state.chatReplyTarget, onCancelReply)
        TvButton(onClick = onOpenChat, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = HDSkyBackground.copy(alpha = .72f))) { Text("进入主窗口查看完整消息", maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}
