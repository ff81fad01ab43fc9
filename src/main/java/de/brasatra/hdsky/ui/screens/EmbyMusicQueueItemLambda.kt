package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.brasatra.hdsky.media.EmbyMusicPlaybackState
import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Draws the queue row at the given index and passes it to the play, move and remove callbacks.
 * The row data comes from items, while the last-row check uses queue.
 */
class EmbyMusicQueueItemLambda(
    private val items: List<EmbyMediaItem>,
    private val playbackState: EmbyMusicPlaybackState,
    private val queue: List<EmbyMediaItem>,
    private val onPlayItem: (Int) -> Unit,
    private val onMoveItem: (Int, Int) -> Unit,
    private val onRemoveItem: (Int) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        val isCurrent = index == playbackState.queueIndex
        // Callbacks are remembered per callback and index, so a row at a new position acts on its
        // new index. The first row cannot move up.
        QueueItemRow(
            item = item,
            selected = isCurrent,
            canMoveUp = index > 0,
            canMoveDown = index < queue.lastIndex,
            onClick = remember(onPlayItem, index) { { onPlayItem(index) } },
            onMoveUp = remember(onMoveItem, index) { { onMoveItem(index, index - 1) } },
            onMoveDown = remember(onMoveItem, index) { { onMoveItem(index, index + 1) } },
            onRemove = remember(onRemoveItem, index) { { onRemoveItem(index) } }
        )
    }
}
