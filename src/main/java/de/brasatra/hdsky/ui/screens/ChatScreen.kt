/*
 * Renders a chat room on Compose: a screen with a header, nickname row and refresh button, a
 * scrolling message list, and a composer for writing and replying. All chat data arrives through
 * PortalUiState and flows back out through callbacks, so the caller owns the draft, the busy flag
 * and the reply target. The only local state is whether the emoji picker is open. The draft is
 * capped at 240 characters both when typing and when inserting an emoji. A long press on a bubble
 * reports that message through onReply, and the composer shows whatever reply target the caller
 * passes back in.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.UserAvatar
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvTextButton
import de.brasatra.hdsky.ui.tv.tvClickable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds 24 entries, which EmojiPicker splits into three full rows of eight.
 */
private val EMOJI_OPTIONS = listOf(
    "😀", "😂", "😍", "😎", "🤔", "😭", "😡",
    "😱", "🙌", "👍", "👏", "❤️", "🎉", "🔥",
    "👀", "🎮", "🐎", "🃏", "💰", "✨", "🙏",
    "🤝", "💪", "✅"
)

/**
 * Stateless screen that maps PortalUiState fields onto the list and composer and forwards every
 * user action to the caller's callbacks.
 */
@Composable
fun ChatScreen(
    state: PortalUiState,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onRefresh: () -> Unit,
    onReply: (ChatMessage) -> Unit,
    onCancelReply: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // weight(1f) lets the card take the height left in the outer column. heightIn(min =
        // 340.dp) keeps it from shrinking below that on short screens.
        SectionCard(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 340.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The badge switches on chatBusy alone, so it reads as online whenever no sync is
                // running.
                SectionTitle(
                    title = "HDSKY 公共聊天室",
                    subtitle = "默认昵称 · 长按消息可回复",
                    badge = if (state.chatBusy) "同步中" else "在线"
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // A blank nickname, whether empty or whitespace only, falls back to the
                    // default label. weight(1f) lets long names ellipsize instead of pushing the
                    // refresh button out of the row.
                    Text(
                        "当前昵称：${state.chat.selfNickname.ifBlank { "社区用户" }}",
                        color = HDSkyMuted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // Refresh is disabled while chatBusy is true, so it can't be pressed again
                    // during a running sync.
                    TvIconButton(
                        enabled = !state.chatBusy,
                        onClick = onRefresh
                    ) { Icon(Icons.Outlined.Refresh, contentDescription = "刷新聊天") }
                }
                // weight(1f) inside the card's column gives the list all the height between the
                // header and the composer.
                ChatMessageList(
                    messages = state.chat.messages,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    compact = false,
                    onReply = onReply
                )
                // compact keeps its default of false here, so the composer uses the larger text
                // box and labels.
                ChatComposer(
                    draft = state.chatDraft,
                    busy = state.chatBusy,
                    onDraftChange = onDraftChange,
                    onSend = onSend,
                    replyTarget = state.chatReplyTarget,
                    onCancelReply = onCancelReply
                )
            }
        }
    }
}

/**
 * Shared list used both here and, through compact, in smaller layouts. An empty list shows a
 * centred placeholder, and otherwise a keyed LazyColumn of bubbles is shown.
 */
@Composable
fun ChatMessageList(
    messages: List<ChatMessage>,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onReply: (ChatMessage) -> Unit = {}
) {
    val listState = rememberLazyListState()
    // The last message's id is used as an effect key below, so replacing the final message
    // triggers a scroll even when the count stays the same.
    val lastMessage = messages.lastOrNull()
    // Keep the newest message in view whenever the list changes
    LaunchedEffect(lastMessage?.id ?: 0L, messages.size) {
        // The effect keys are the last id (0L for an empty list) and the size, so a new relaunch
        // scrolls whenever a message is appended or removed. The emptiness check avoids calling
        // scrollToItem with index -1.
        if (messages.isNotEmpty()) {
            // scrollToItem jumps straight to the item without animation, so each new message snaps
            // into view.
            listState.scrollToItem(messages.lastIndex)
        }
    }

    // The LazyColumn is not composed at all for an empty list, but listState stays remembered for
    // when messages arrive.
    if (messages.isEmpty()) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center
        ) {
            Text(
                "还没有消息，来打个招呼吧。",
                color = HDSkyMuted,
                fontSize = if (compact) 12.sp else 14.sp
            )
        }
    } else {
        LazyColumn(
            modifier = modifier,
            state = listState,
            verticalArrangement = Arrangement.spacedBy(if (compact) 5.dp else 8.dp)
        ) {
            // Items are keyed by message id, so ids must be unique within the list, because
            // LazyColumn rejects duplicate keys. Keys also let bubble state follow its message
            // when the list changes.
            items(messages.size, key = { messages[it].id }) { index ->
                ChatMessageBubble(messages[index], compact = compact, onReply = onReply)
            }
        }
    }
}

/**
 * Stateless composer in which the caller owns the draft. onDraftChange only ever receives strings
 * of at most 240 UTF-16 chars.
 */
@Composable
fun ChatComposer(
    draft: String,
    busy: Boolean,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    compact: Boolean = false,
    replyTarget: ChatMessage? = null,
    onCancelReply: () -> Unit = {}
) {
    // Picker visibility lives only in this composition and resets if the composer leaves the tree.
    var emojiPickerVisible by remember { mutableStateOf(false) }
    // Whitespace does not count as content. For example, a draft of "  " trims to "", so sending
    // stays disabled, and a busy state also disables it regardless of the draft.
    val canSend = draft.trim().isNotEmpty() && !busy

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (emojiPickerVisible) {
            // A picked emoji is appended to the end of the draft, not at the cursor. The result is
            // cut to 240 chars, so a two-char emoji added to a 239-char draft keeps only its first
            // char. The picker then closes after each pick.
            EmojiPicker(
                compact = compact,
                onSelect = { emoji ->
                    onDraftChange((draft + emoji).take(240))
                    emojiPickerVisible = false
                }
            )
        }

        // The reply preview appears only while the caller supplies a target. Cancel just calls
        // onCancelReply, and clearing the target is up to the caller.
        if (replyTarget != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = HDSkyBackground.copy(alpha = 0.7f)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 9.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // A thin cyan bar marks quoted content and matches the quote block inside
                    // bubbles.
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .heightIn(min = 28.dp)
                            .background(HDSkyCyan)
                    )
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 7.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            "回复 ${replyTarget.nickname}",
                            color = HDSkyCyan,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The preview shows a single ellipsized line, while the bubble quote
                        // allows two.
                        Text(
                            replyTarget.text,
                            color = HDSkyText,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    TvTextButton(onClick = onCancelReply) { Text("取消") }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // Typed or pasted input is truncated to 240 chars before it reaches the caller, so a
            // longer paste loses its tail. The box grows from 1 line up to 2 lines (compact) or 4
            // lines, and the trailing icon toggles the emoji picker.
            TvOutlinedTextField(
                value = draft,
                maxLines = if (compact) 2 else 4,
                minLines = 1,
                onValueChange = { onDraftChange(it.take(240)) },
                modifier = Modifier.weight(1f),
                label = { Text(if (compact) "说点什么" else "发送消息") },
                trailingIcon = {
                    TvIconButton(
                        onClick = { emojiPickerVisible = !emojiPickerVisible }
                    ) { Icon(Icons.Outlined.EmojiEmotions, contentDescription = "表情") }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text)
            )
            // Sending closes the picker first and then calls onSend, which receives no argument,
            // so the caller sends from its own draft state. The button is enabled only when
            // canSend is true.
            TvButton(
                onClick = {
                    emojiPickerVisible = false
                    onSend()
                },
                enabled = canSend,
                colors = ButtonDefaults.buttonColors(
                    containerColor = HDSkyCyan
                )
            ) {
                // While busy, the label becomes an ellipsis, and the button is also disabled
                // through canSend.
                Text(
                    if (busy) "…" else "发送",
                    color = HDSkyBackground
                )
            }
        }
        // length counts UTF-16 chars, the same unit as take(240), so the counter never shows more
        // than 240.
        Text(
            "${draft.length}/240",
            color = HDSkyMuted,
            fontSize = 10.sp,
            modifier = Modifier.align(Alignment.End)
        )
    }
}

/**
 * Grid of emoji cells, each clickable through tvClickable, which passes the emoji to onSelect.
 * Cells are 29 dp (compact) or 34 dp wide.
 */
@Composable
private fun EmojiPicker(
    compact: Boolean,
    onSelect: (String) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = HDSkyBackground.copy(alpha = 0.94f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.7f))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // chunked(8) turns the 24 options into three rows of eight. SpaceEvenly spreads the
            // cells, so a shorter final row would also be spread across the full width.
            EMOJI_OPTIONS.chunked(8).forEach { rowEmojis ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    rowEmojis.forEach { emoji ->
                        Box(
                            modifier = Modifier
                                .size(if (compact) 29.dp else 34.dp)
                                .tvClickable(onClick = { onSelect(emoji) }),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(emoji, fontSize = if (compact) 18.sp else 21.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One message row mirrored by isSelf. Others' messages start at the left with the avatar before
 * the bubble, and own messages align right with the avatar after it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatMessageBubble(
    message: ChatMessage,
    compact: Boolean,
    onReply: (ChatMessage) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.isSelf) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        if (!message.isSelf) {
            UserAvatar(
                url = message.avatarUrl,
                modifier = Modifier.size(if (compact) 26.dp else 34.dp),
                fontSize = if (compact) 12.sp else 16.sp,
                fallbackName = message.nickname
            )
            Spacer(Modifier.width(6.dp))
        }
        val bubbleShape = RoundedCornerShape(if (compact) 12.dp else 16.dp)
        // Own messages get a faint cyan fill, and others get the panel color, both drawn with the
        // same border.
        val bubbleColor = if (message.isSelf) HDSkyCyan.copy(alpha = 0.16f) else HDSkyPanel.copy(alpha = 0.75f)
        // combinedClickable requires an onClick, so an empty one is passed and a short tap does
        // nothing. Bubble width is capped at 250 dp or 340 dp so long texts wrap.
        Surface(
            modifier = Modifier
                // Long press replies to the message
                .combinedClickable(
                    onLongClick = { onReply(message) },
                    onClick = {}
                )
                .widthIn(max = if (compact) 250.dp else 340.dp),
            shape = bubbleShape,
            color = bubbleColor,
            border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.6f))
        ) {
            Column(
                modifier = Modifier.padding(
                    horizontal = if (compact) 10.dp else 12.dp,
                    vertical = if (compact) 7.dp else 9.dp
                ),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    // Own messages are labelled with a "me" prefix before the nickname and shown
                    // in cyan.
                    Text(
                        if (message.isSelf) "我 · ${message.nickname}" else message.nickname,
                        color = if (message.isSelf) HDSkyCyan else HDSkyText,
                        fontSize = if (compact) 11.sp else 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The TG tag appears only when source equals "telegram" exactly, and the
                    // comparison is case-sensitive.
                    if (message.source == "telegram") {
                        Text("TG", color = HDSkyGold, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    }
                    // Messages with a timestamp of zero or less show an empty time text.
                    Text(formatChatTime(message.createdAtMs), color = HDSkyMuted, fontSize = 10.sp)
                }
                // The quote block is drawn only when replyTo is set. It shows the quoted author
                // and up to two ellipsized lines.
                message.replyTo?.let { replyTarget ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .heightIn(min = 28.dp)
                                .background(HDSkyCyan)
                        )
                        Column(
                            modifier = Modifier.padding(start = 7.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                "回复 ${replyTarget.nickname}",
                                color = HDSkyCyan,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                replyTarget.text,
                                color = HDSkyText,
                                fontSize = 11.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                // The body has no line limit, so the bubble grows in height with the text.
                Text(
                    message.text,
                    color = HDSkyText,
                    fontSize = if (compact) 12.sp else 14.sp
                )
            }
        }
        if (message.isSelf) {
            Spacer(Modifier.width(6.dp))
            UserAvatar(
                url = message.avatarUrl,
                modifier = Modifier.size(if (compact) 26.dp else 34.dp),
                fontSize = if (compact) 12.sp else 16.sp,
                fallbackName = message.nickname
            )
        }
    }
}

/**
 * Formats a timestamp as hours and minutes in the device's default time zone and locale, with ""
 * for zero or negative inputs. For example, 0 returns "". A new SimpleDateFormat is created per
 * call, so no formatter instance is shared between calls.
 */
private fun formatChatTime(timestampMs: Long): String {
    if (timestampMs <= 0L) return ""
    return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestampMs))
}
