/*
 * Renders the chat pieces shown beside a running game: an on/off toggle, a header for the focused
 * game, and a dock that can be collapsed or expanded. All three are stateless: open, collapsed,
 * draft and reply state come in as parameters, and user actions go back out through callbacks. The
 * dock reads a GameChatUiState. Collapsed, it shows a fixed three-row preview of the newest
 * messages. Expanded, it shows the full message list and a composer. roomTitle and
 * chatMessagePreview build the text shown in the dock's title and preview rows.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.ui.GameChatUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvSwitch

/**
 * Keeps no state of its own. The switch passes the requested value to onChatToggle, and the icon
 * tint only changes once the caller feeds the new chatOpen value back in.
 */
@Composable
fun GameChatToggle(
    chatOpen: Boolean,
    onChatToggle: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
    ) {
        Icon(
            Icons.Outlined.ChatBubbleOutline,
            contentDescription = null,
            tint = if (chatOpen) HDSkyCyan else HDSkyMuted
        )
        Text("聊天", modifier = Modifier.padding(horizontal = 6.dp), color = HDSkyText, fontSize = 12.sp)
        TvSwitch(checked = chatOpen, onCheckedChange = onChatToggle)
    }
}

/**
 * The subtitle shows a table number only when roundId is above zero, so 42 gives "#42". Zero or a
 * negative id falls back to the channel label, the same rule roomTitle uses. The back button only
 * calls onBack.
 */
@Composable
fun FocusedGameHeader(
    kind: GameKind,
    roundId: Long,
    onBack: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = HDSkyPanel.copy(alpha = 0.98f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.65f))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            TvIconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null) }
            Text(gameIcon(kind), fontSize = 24.sp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(gameName(kind), color = HDSkyText, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                    if (roundId > 0L) "牌桌 #$roundId" else "游戏频道",
                    color = HDSkyMuted, fontSize = 11.sp
                )
            }
        }
    }
}

/**
 * The collapsed flag picks one of two layouts inside the same rounded surface. The caller owns
 * that flag and flips it through onToggleCollapsed, which is wired to the arrow button in both
 * layouts.
 */
@Composable
fun GameChatDock(
    modifier: Modifier,
    kind: GameKind,
    roundId: Long,
    state: GameChatUiState,
    collapsed: Boolean,
    onToggleCollapsed: () -> Unit,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onRefresh: () -> Unit,
    onReply: (ChatMessage) -> Unit,
    onCancelReply: () -> Unit,
) {
    val dockShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    Surface(
        modifier = modifier,
        shape = dockShape,
        color = HDSkyPanel.copy(alpha = 0.99f),
        border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.30f))
    ) {
        if (collapsed) {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        roomTitle(kind, roundId),
                        modifier = Modifier.weight(1f),
                        color = HDSkyText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    TvIconButton(onClick = onToggleCollapsed) { Icon(Icons.Outlined.KeyboardArrowUp, null) }
                }
                // takeLast keeps the original order. With five messages it yields the third,
                // fourth and fifth. With one message it yields just that one.
                val previewMessages = state.chat.messages.takeLast(3)
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = HDSkyCyan.copy(alpha = 0.18f),
                    border = BorderStroke(1.dp, HDSkyCyan.copy(alpha = 0.58f))
                ) {
                    // 预览区始终占满三行高度，不足的用空白补齐
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // An empty list still fills three rows: one placeholder row plus two 22dp
                        // spacers. This keeps the collapsed dock the same height whether or not
                        // any messages exist.
                        if (previewMessages.isEmpty()) {
                            ChatPreviewRow(text = "暂无消息")
                            repeat(2) { Spacer(Modifier.height(22.dp)) }
                        } else {
                            previewMessages.forEach { message ->
                                ChatPreviewRow(text = chatMessagePreview(message))
                            }
                            // The spacers pad the preview up to three rows. For example, one
                            // message gives two spacers. Each spacer is 22dp tall, matching the
                            // fixed height of ChatPreviewRow. coerceAtLeast keeps the repeat count
                            // from going negative, although takeLast never returns more than
                            // three.
                            repeat((3 - previewMessages.size).coerceAtLeast(0)) {
                                Spacer(Modifier.height(22.dp))
                            }
                        }
                    }
                }
            }
            // Leaves the Surface content lambda here so the expanded layout below is never
            // composed while the dock is collapsed.
            return@Surface
        }
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        roomTitle(kind, roundId),
                        color = HDSkyText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text("游戏保持运行，可边玩边聊", color = HDSkyMuted, fontSize = 10.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TvIconButton(onClick = onToggleCollapsed) { Icon(Icons.Outlined.KeyboardArrowDown, null) }
                    // Refresh is disabled while state.busy is true, so a new reload cannot be
                    // started until the current request finishes.
                    TvIconButton(onClick = onRefresh, enabled = !state.busy) { Icon(Icons.Outlined.Refresh, null) }
                }
            }
            // The error line only takes up space when state.error is non-null.
            state.error?.let { Text(it, color = HDSkyDanger, fontSize = 11.sp) }
            // weight(1f) gives the message list whatever vertical space the header, the error line
            // and the composer leave over. This keeps the composer pinned at the bottom of the
            // dock.
            ChatMessageList(
                messages = state.chat.messages,
                modifier = Modifier.fillMaxWidth().weight(1f),
                compact = true,
                onReply = onReply
            )
            // The unnamed true sits in the composer's fifth parameter slot, after the named onSend
            // argument. Kotlin allows this only because the position matches the declaration.
            ChatComposer(
                draft = state.draft,
                busy = state.busy,
                onDraftChange = onDraftChange,
                onSend = onSend,
                true,
                replyTarget = state.replyTarget,
                onCancelReply = onCancelReply
            )
        }
    }
}

@Composable
private fun ChatPreviewRow(text: String) {
    // A fixed 22dp height with a single ellipsized line makes every preview row the same size as
    // the padding spacers, no matter how long the message is.
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .height(22.dp)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = HDSkyText,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * A blank nickname falls back to a generic user label, and newlines become spaces so the text
 * stays on one line. For example, nickname "  " with text "hi\nthere" gives the fallback label, a
 * full-width colon, then "hi there".
 */
private fun chatMessagePreview(message: ChatMessage): String {
    val author = message.nickname.ifBlank { "社区用户" }
    return "$author：${message.text.replace('\n', ' ')}"
}

/**
 * Appends a table number only when roundId is above zero. For example, 42 gives the game name
 * followed by " · 牌桌 #42", while 0 gives the game name followed by the channel suffix.
 */
fun roomTitle(kind: GameKind, roundId: Long): String =
    "${gameName(kind)}${if (roundId > 0L) " · 牌桌 #$roundId" else " · 游戏频道"}"
