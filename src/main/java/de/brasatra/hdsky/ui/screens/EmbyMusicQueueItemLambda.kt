package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.brasatra.hdsky.media.EmbyMusicPlaybackState
import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Draws the queue row at index p2 and passes that index to the play, move and remove callbacks.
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
        p1: LazyItemScope,
        p2: Int
    ) {
        val item = items[p2]
        val isCurrent = p2 == playbackState.queueIndex
        // Callbacks are remembered per callback and index, so a row at a new position acts on its
        // new index. The first row cannot move up.
        QueueItemRow(
            item = item,
            selected = isCurrent,
            canMoveUp = p2 > 0,
            canMoveDown = p2 < queue.lastIndex,
            onClick = remember(onPlayItem, p2) { { onPlayItem(p2) } },
            onMoveUp = remember(onMoveItem, p2) { { onMoveItem(p2, p2 - 1) } },
            onMoveDown = remember(onMoveItem, p2) { { onMoveItem(p2, p2 + 1) } },
            onRemove = remember(onRemoveItem, p2) { { onRemoveItem(p2) } }
        )
    }
}
