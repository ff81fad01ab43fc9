/*
 * Renders the music queue screen as one lazily built vertical list: a header, a now-playing card
 * with seek and transport controls, then either an empty-queue message or one row per queued
 * track. The controls do not change playback state themselves; they pass user actions to
 * caller-supplied callbacks. Queue order, position, repeat mode and shuffle flag come back in
 * through the two state parameters on the next recomposition. Row actions name tracks by their
 * index in the displayed list, so the callbacks must read indices against that same list.
 * formatMusicTime turns milliseconds into minute:second text for the card.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.ButtonDefaults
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

import de.brasatra.hdsky.media.EmbyMusicPlaybackState
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicRepeatMode
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkySurfaceDeep
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvSlider
import de.brasatra.hdsky.ui.tv.TvTextButton
import de.brasatra.hdsky.ui.tv.tvClickable

/**
 * Stateless screen: it reads playback data from playbackState and the repeat and shuffle settings
 * from state, and every user action goes to one of the lambdas. Indices passed to onPlayItem,
 * onRemoveItem and onMoveItem refer to positions in the queue list chosen below, not in either
 * source list on its own.
 */
@Composable
fun EmbyMusicQueueScreen(
    state: EmbyMusicUiState,
    playbackState: EmbyMusicPlaybackState,
    onGoBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onToggle: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onSeekBack: () -> Unit,
    onSeekForward: () -> Unit,
    onCycleRepeat: () -> Unit,
    onShuffleChanged: (Boolean) -> Unit,
    onPlayItem: (Int) -> Unit,
    onRemoveItem: (Int) -> Unit,
    onMoveItem: (Int, Int) -> Unit,
    onClear: () -> Unit
) {
    // Prefers the player's own queue and falls back to the UI state's queue only when the player
    // reports none. If both are empty, the empty-queue message is shown instead of rows.
    val queue = playbackState.queue.ifEmpty { state.queue }
    val positionMs = playbackState.positionMs
    val durationMs = playbackState.durationMs

    LazyColumn(
        modifier = Modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            EmbyMusicQueueHeader(

                onGoBack = onGoBack,
                onOpenSettings = onOpenSettings,
                onClear = onClear,
                queue = queue

            )(this)
        }

        item {
            QueueNowPlayingCard(
                item = playbackState.currentItem,
                positionMs = positionMs,
                durationMs = durationMs,
                isPlaying = playbackState.isPlaying,
                mode = state.repeatMode,
                shuffleEnabled = state.shuffleEnabled,
                onToggle = onToggle,
                onPrevious = onPrevious,
                onNext = onNext,
                onSeekTo = onSeekTo,
                onSeekBack = onSeekBack,
                onSeekForward = onSeekForward,
                onCycleRepeat = onCycleRepeat,
                onShuffleChanged = onShuffleChanged
            )
        }

        // The header and now-playing card always render, so an empty queue still shows the
        // transport controls, disabled when there is no current item.
        if (queue.isEmpty()) {
            item {
                EmptyQueueMessage()
            }
        } else {
            // The key joins id and index so that the same track queued twice still gets distinct
            // keys, for example "queue-a-0" and "queue-a-3". Because the index is part of the key,
            // moving a track changes its key. Every row whose id equals the current item's id is
            // highlighted, and none is when nothing is playing. The move guards keep targets in
            // range: the first row cannot move up to index -1 and the last cannot move past
            // lastIndex.
            itemsIndexed(
                items = queue,
                key = { index, item -> "queue-${item.id}-$index" }
            ) { index, item ->
                QueueItemRow(
                    item = item,
                    selected = item.id == playbackState.currentItem?.id,
                    canMoveUp = index > 0,
                    canMoveDown = index < queue.lastIndex,
                    onClick = { onPlayItem(index) },
                    onMoveUp = { onMoveItem(index, index - 1) },
                    onMoveDown = { onMoveItem(index, index + 1) },
                    onRemove = { onRemoveItem(index) }
                )
            }
        }
    }
}

// ------------------------------
// Current player + transport controls
// ------------------------------
@Composable
internal fun QueueNowPlayingCard(
    item: EmbyMediaItem?,
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    mode: EmbyMusicRepeatMode,
    shuffleEnabled: Boolean,
    onToggle: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onSeekBack: () -> Unit,
    onSeekForward: () -> Unit,
    onCycleRepeat: () -> Unit,
    onShuffleChanged: (Boolean) -> Unit
) {
    // Card showing the current track, an optional progress slider, seek buttons,
    // previous/play/next and the repeat and shuffle toggles. Playback controls are disabled when
    // item is null, but the repeat and shuffle toggles stay enabled.
    Surface(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = HDSkyPanel,
        border = BorderStroke(1.dp, HDSkyLine)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // With no current item a fixed placeholder title is shown.
            Text(
                text = item?.name ?: "没有正在播放的歌曲",
                color = HDSkyText,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // A null item or a blank album artist both end in the fixed fallback label, because
            // orEmpty turns null into an empty string before ifBlank runs.
            Text(
                text = item?.albumArtist.orEmpty().ifBlank { "Media3 音频服务" },
                color = HDSkyMuted,
                fontSize = 11.sp
            )

            // The slider and time labels only appear for a positive duration, which also keeps the
            // division below from dividing by zero.
            if (durationMs > 0L) {
                // Example: 30000 ms of 120000 ms gives 0.25. A position past the end is clamped to
                // 1.
                val fraction = (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)

                // Dragging maps the fraction back to milliseconds: 0.5 of 120000 ms seeks to
                // 60000.
                TvSlider(
                    value = fraction,
                    onValueChange = { newFraction ->
                        onSeekTo((durationMs * newFraction).toLong())
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = item != null
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(formatMusicTime(positionMs), color = HDSkyMuted, fontSize = 10.sp)
                    Text(formatMusicTime(durationMs), color = HDSkyMuted, fontSize = 10.sp)
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Seek back and forward only call the callbacks; the step size is decided by the
                // caller.
                TvTextButton(
                    enabled = item != null,
                    onClick = onSeekBack
                ) {
                    SeekBackLabel()
                }

                TvTextButton(
                    enabled = item != null,
                    onClick = onSeekForward
                ) {
                    SeekForwardLabel()
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                TvIconButton(
                    enabled = item != null,
                    onClick = onPrevious
                ) {
                    PreviousIcon()
                }

                // The central play/pause button uses the accent colours, and its label follows
                // isPlaying.
                TvButton(
                    enabled = item != null,
                    onClick = onToggle,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = HDSkyCyan,
                        contentColor = HDSkyBackground
                    )
                ) {
                    PlayPauseLabel(isPlaying = isPlaying)
                }

                TvIconButton(
                    enabled = item != null,
                    onClick = onNext
                ) {
                    NextIcon()
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Only asks the caller to advance the mode; the label shows whatever mode is
                // passed in next.
                TvTextButton(
                    onClick = onCycleRepeat
                ) {
                    Text(repeatModeLabel(mode))
                }

                // Sends the negation of the displayed flag, so the shown state depends on the
                // caller feeding the new value back.
                TvTextButton(

                    onClick = {
                        onShuffleChanged(!shuffleEnabled)
                    }
                ) {
                    ShuffleLabel(enabled = shuffleEnabled)
                }
            }
        }
    }
}

// ------------------------------
// Queue item row
// ------------------------------
@Composable
internal fun QueueItemRow(
    item: EmbyMediaItem,
    selected: Boolean,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onClick: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onRemove: () -> Unit
) {
    // Tapping anywhere on the row plays that entry, while the trailing buttons handle moving and
    // removal. Selected rows get a deeper fill and an accent border.
    Surface(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .tvClickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) HDSkySurfaceDeep else HDSkyPanel,
        border = BorderStroke(1.dp, if (selected) HDSkyCyan else HDSkyLine)
    ) {
        Row(
            modifier = Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MusicCover(item = item, modifier = Modifier.size(52.dp))

            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp)
            ) {
                Text(
                    text = item.name,
                    color = HDSkyText,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // Falls back from album artist to album name to a fixed label, each step taken
                // only when the previous text is blank.
                Text(
                    text = item.albumArtist.ifBlank { item.album }.ifBlank { "未知艺术家" },
                    color = HDSkyMuted,
                    fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // The arrow is disabled and dimmed together, so the edge rows show no usable move in
            // that direction.
            TvIconButton(
                enabled = canMoveUp,
                onClick = onMoveUp
            ) {
                MoveUpIcon(enabled = canMoveUp)
            }

            TvIconButton(
                enabled = canMoveDown,
                onClick = onMoveDown
            ) {
                MoveDownIcon(enabled = canMoveDown)
            }

            // Removal is offered on every row, including the one currently playing.
            TvIconButton(
                onClick = onRemove
            ) {
                RemoveIcon()
            }
        }
    }
}

/**
 * Maps each of OFF, ONE and ALL to a fixed label. The when is exhaustive, so adding a mode fails
 * compilation here until a label is supplied.
 */
private fun repeatModeLabel(mode: EmbyMusicRepeatMode): String {
    return when (mode) {
        EmbyMusicRepeatMode.OFF -> "顺序"
        EmbyMusicRepeatMode.ONE -> "单曲"
        EmbyMusicRepeatMode.ALL -> "循环"
    }
}

/**
 * Formats a duration as minutes and zero-padded seconds with no hour field.
 */
fun formatMusicTime(valueMs: Long): String {
    // Negative input is clamped to 0, giving "0:00". Fractional seconds are dropped, so 125999 ms
    // becomes 125 s.
    val totalSeconds = (valueMs.coerceAtLeast(0L) / 1000L).toInt()
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    // 125 s gives "2:05", and one hour gives "60:00" because minutes are never wrapped into hours.
    return String.format("%d:%02d", minutes, seconds)
}

/**
 * Shown in place of all rows when the chosen queue is empty.
 */
@Composable
private fun EmptyQueueMessage() {
    Text("还没有播放队列。打开歌曲详情后可以播放或加入队列。", modifier = Modifier.padding(16.dp), color = HDSkyMuted, fontSize = 13.sp)
}

/**
 * The icons inside the seek labels carry no content description; the text beside them names the
 * action.
 */
@Composable
private fun SeekBackLabel() {
    Icon(Icons.Filled.FastRewind, contentDescription = null, tint = HDSkyText)
    Text("快退", color = HDSkyText, fontSize = 11.sp)
}

@Composable
private fun SeekForwardLabel() {
    Icon(Icons.Filled.FastForward, contentDescription = null, tint = HDSkyText)
    Text("快进", color = HDSkyText, fontSize = 11.sp)
}

@Composable
private fun PreviousIcon() = Icon(Icons.Filled.SkipPrevious, contentDescription = "上一首", tint = HDSkyText)

@Composable
private fun NextIcon() = Icon(Icons.Filled.SkipNext, contentDescription = "下一首", tint = HDSkyText)

/**
 * Swaps both the icon and the text on isPlaying, so the button shows the action a press will take.
 */
@Composable
private fun PlayPauseLabel(isPlaying: Boolean) {
    Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = null)
    Text(if (isPlaying) "暂停" else "播放")
}

/**
 * Icon and text both switch to the accent colour when shuffle is on and to the muted colour when
 * off.
 */
@Composable
private fun ShuffleLabel(enabled: Boolean) {
    Icon(Icons.Filled.Shuffle, contentDescription = null, tint = if (enabled) HDSkyCyan else HDSkyMuted)
    Text(if (enabled) "随机：开" else "随机：关", color = if (enabled) HDSkyCyan else HDSkyMuted, fontSize = 11.sp)
}

/**
 * The tint mirrors the enabled flag of the surrounding button, so a disabled move arrow looks
 * dimmed.
 */
@Composable
private fun MoveUpIcon(enabled: Boolean) =
    Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "上移", tint = if (enabled) HDSkyText else HDSkyMuted)

@Composable
private fun MoveDownIcon(enabled: Boolean) =
    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "下移", tint = if (enabled) HDSkyText else HDSkyMuted)

@Composable
private fun RemoveIcon() = Icon(Icons.Filled.Close, contentDescription = "移出队列", tint = HDSkyMuted)
