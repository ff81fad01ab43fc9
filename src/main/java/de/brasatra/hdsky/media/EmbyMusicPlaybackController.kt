/*
 * Connects to the app's Media3 playback service through a MediaController and exposes playback as
 * a read-only StateFlow. play filters a request down to audio items, connects lazily on first use,
 * applies the stored repeat, shuffle and speed settings and starts the queue. The other commands
 * run on the same main-thread scope and act only once a controller exists. Player callbacks and a
 * 500 ms polling loop both feed publishSnapshot, which maps the player's media ids back to model
 * items through currentItems. Once release has cancelled the scope, later launched commands never
 * run.
 */
package de.brasatra.hdsky.media

import android.content.ComponentName
import android.content.Context
import android.net.Uri

import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture

import de.brasatra.hdsky.data.EmbyMusicApi
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicRepeatMode
import de.brasatra.hdsky.model.EmbySession

import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class EmbyMusicPlaybackController(context: Context) {
    private val appContext = context.applicationContext
    private val mainExecutor = ContextCompat.getMainExecutor(appContext)
    /**
     * Every launched block runs on the main thread, as do the controller's future callbacks
     * through mainExecutor, so controller and field access stay on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val api = EmbyMusicApi()
    /**
     * Beyond the display fields, this holds the repeat, shuffle and speed choices that play copies
     * onto the player, so setters called before a connection still take effect.
     */
    private val _state = MutableStateFlow(EmbyMusicPlaybackState())
    val state: StateFlow<EmbyMusicPlaybackState> = _state.asStateFlow()

    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    private var positionJob: Job? = null
    /**
     * Media id to model item; publishSnapshot drops any player item whose id is missing here, so
     * this map must track every add and remove.
     */
    private var currentItems: Map<String, EmbyMediaItem> = emptyMap()

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Clearing errorMessage here removes the retry notice once a retried item actually
            // plays again.
            _state.update { it.copy(isPlaying = isPlaying, isLoading = false, errorMessage = null) }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            _state.update { it.copy(isLoading = playbackState == Player.STATE_BUFFERING) }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            publishSnapshot()
        }

        // This runs after each batch of player events and overwrites isPlaying and isLoading with
        // the player's values, but it keeps any errorMessage set by the other callbacks.
        override fun onEvents(player: Player, events: Player.Events) {
            publishSnapshot(player)
        }

        override fun onPlayerError(error: PlaybackException) {
            val id = controller?.currentMediaItem?.mediaId
            // Retry each media item once after a short delay before reporting the error.
            if (!id.isNullOrBlank() && id != retriedMediaId) {
                retriedMediaId = id
                scope.launch {
                    delay(RETRY_DELAY_MS)
                    controller?.prepare()
                    controller?.play()
                }
                _state.update { it.copy(isPlaying = false, isLoading = true, errorMessage = "网络波动，正在重试播放…") }
            } else {
                _state.update { it.copy(isPlaying = false, isLoading = false, errorMessage = error.message ?: "音频播放失败") }
            }
        }
    }

    /**
     * Declared after listener, but it is only read when a callback fires, which happens after
     * construction.
     */
    private var retriedMediaId: String? = null

    fun play(
        session: EmbySession?,
        item: EmbyMediaItem,
        queue: List<EmbyMediaItem>,
        localUris: Map<String, Uri> = emptyMap(),
        startPositionMs: Long = 0L,
    ) {
        scope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                // An item missing from the queue is put in front. For queue [B, C] and item A,
                // this gives [A, B, C] with start index 0.
                val candidates = if (queue.any { it.id == item.id }) queue else listOf(item) + queue
                // The first occurrence of each id wins, because ids are the media ids and the map
                // keys.
                val playable = candidates.filter(::isAudio).distinctBy { it.id }
                require(playable.isNotEmpty()) { "当前条目不是可播放音频" }
                // If item itself is not audio, indexOfFirst gives -1, which is clamped so playback
                // starts at the first playable entry.
                val startIndex = playable.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
                // This is replaced before connecting, so the snapshot published inside connect
                // already resolves the new ids.
                currentItems = playable.associateBy { it.id }
                retriedMediaId = null

                val player = connect()
                // Preferences are applied before the new items, so the queue starts with them.
                player.repeatMode = _state.value.repeatMode.toPlayerRepeatMode()
                player.shuffleModeEnabled = _state.value.shuffleEnabled
                player.setPlaybackSpeed(_state.value.playbackSpeed)
                // toMediaItem throws when an item has neither a local file nor a session; the
                // runCatching below turns that into errorMessage.
                player.setMediaItems(playable.map { toMediaItem(session, it, localUris[it.id]) }, startIndex, startPositionMs.coerceAtLeast(0L))
                player.prepare()
                player.play()
                publishSnapshot(player)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                _state.update { it.copy(isPlaying = false, isLoading = false, errorMessage = error.message ?: "无法连接 Media3 音频服务") }
            }
        }
    }

    fun toggle() {
        // Does nothing until play has connected a controller.
        scope.launch { controller?.let { player -> if (player.isPlaying) player.pause() else player.play() } }
    }

    fun seekTo(positionMs: Long) {
        scope.launch { controller?.seekTo(positionMs.coerceAtLeast(0L)) }
    }

    fun seekBack() {
        scope.launch { controller?.seekBack() }
    }

    fun seekForward() {
        scope.launch { controller?.seekForward() }
    }

    fun setRepeatMode(mode: EmbyMusicRepeatMode) {
        // State changes at once even without a controller; the next play applies it.
        _state.update { it.copy(repeatMode = mode) }
        scope.launch { controller?.repeatMode = mode.toPlayerRepeatMode() }
    }

    fun setShuffleEnabled(enabled: Boolean) {
        _state.update { it.copy(shuffleEnabled = enabled) }
        scope.launch { controller?.shuffleModeEnabled = enabled }
    }

    fun setPlaybackSpeed(speed: Float) {
        // For example, 3.0 becomes 2.0 and 0.25 becomes 0.5.
        val safeSpeed = speed.coerceIn(0.5f, 2.0f)
        _state.update { it.copy(playbackSpeed = safeSpeed) }
        scope.launch { controller?.setPlaybackSpeed(safeSpeed) }
    }

    fun enqueue(session: EmbySession, item: EmbyMediaItem, playNext: Boolean) {
        if (!isAudio(item)) return
        scope.launch {
            val player = controller ?: return@launch
            // An id that is already queued is skipped, since a second copy would share both the
            // media id and the map key.
            if (currentItems.containsKey(item.id)) return@launch
            // With 5 items and current index 2, playNext inserts at 3; otherwise the item is
            // appended at 5.
            val insertIndex = if (playNext) (player.currentMediaItemIndex + 1).coerceIn(0, player.mediaItemCount) else player.mediaItemCount
            // With no local uri, an enqueued item always streams through the session.
            player.addMediaItem(insertIndex, toMediaItem(session, item, localUri = null))
            currentItems = currentItems + (item.id to item)
            publishSnapshot(player)
        }
    }

    fun removeQueueItem(index: Int) {
        scope.launch {
            val player = controller
            if (player != null && index in 0 until player.mediaItemCount) {
                // The id is read before removal, so the matching map entry can be dropped.
                val removedId = player.getMediaItemAt(index).mediaId
                player.removeMediaItem(index)
                currentItems = currentItems - removedId
            }
            publishSnapshot()
        }
    }

    fun moveQueueItem(fromIndex: Int, toIndex: Int) {
        scope.launch {
            val player = controller
            if (player != null &&
                fromIndex in 0 until player.mediaItemCount &&
                toIndex in 0 until player.mediaItemCount
            ) {
                // currentItems is keyed by id, not position, so a move needs no map change.
                player.moveMediaItem(fromIndex, toIndex)
            }
            publishSnapshot()
        }
    }

    fun playQueueItem(index: Int) {
        scope.launch {
            val player = controller
            if (player != null && index in 0 until player.mediaItemCount) {
                // Starts the chosen entry from its default position instead of keeping the old
                // offset.
                player.seekToDefaultPosition(index)
                player.play()
                publishSnapshot(player)
            }
        }
    }

    fun skipNext() {
        scope.launch { controller?.seekToNextMediaItem() }
    }

    fun skipPrevious() {
        scope.launch { controller?.seekToPreviousMediaItem() }
    }

    fun stop() {
        scope.launch {
            controller?.let { player ->
                player.stop()
                player.clearMediaItems()
                // The speed goes back to the state's default, to match the reset state below.
                player.setPlaybackSpeed(EmbyMusicPlaybackState().playbackSpeed)
            }
            currentItems = emptyMap()
            retriedMediaId = null
            // This also resets the repeat, shuffle and speed preferences to their defaults.
            _state.value = EmbyMusicPlaybackState()
        }
    }

    fun release() {
        positionJob?.cancel()
        // The listener is removed before the future is released so no callback writes state
        // afterwards; cancelling the scope last stops polling and pending commands.
        controller?.removeListener(listener)
        controllerFuture?.let(MediaController::releaseFuture)
        controller = null
        controllerFuture = null
        scope.cancel()
    }

    private suspend fun connect(): MediaController {
        controller?.let { return it }
        // A pending future is reused, so overlapping play calls share one connection attempt.
        val future = controllerFuture ?: MediaController.Builder(
            appContext,
            SessionToken(appContext, ComponentName(appContext, EmbyMusicPlaybackService::class.java)),
        ).buildAsync().also { controllerFuture = it }
        try {
            return awaitController(future).also { player ->
                controller = player
                // The listener, the first snapshot and polling begin only once a controller
                // exists.
                player.addListener(listener)
                publishSnapshot(player)
                startPositionUpdates(player)
            }
        } catch (error: Throwable) {
            // Drop the failed future so the next call builds a fresh controller.
            if (controllerFuture === future) {
                MediaController.releaseFuture(future)
                controllerFuture = null
            }
            throw error
        }
    }

    /**
     * Turns the ListenableFuture into a suspending call, unwrapping the cause of a failed get.
     */
    private suspend fun awaitController(future: ListenableFuture<MediaController>): MediaController = suspendCancellableCoroutine { continuation ->
        future.addListener({
            runCatching { future.get() }
                .onSuccess { continuation.resume(it) }
                .onFailure { continuation.resumeWithException(it.cause ?: it) }
        }, mainExecutor)
        // Cancelling the waiting coroutine cancels the future without interrupting it.
        continuation.invokeOnCancellation { future.cancel(false) }
    }

    private fun startPositionUpdates(player: Player) {
        // Keeps a single polling loop even if connect runs again.
        if (positionJob?.isActive == true) return
        positionJob = scope.launch {
            // Position advances in state only through this loop, every 500 ms while the scope is
            // active.
            while (isActive) {
                publishSnapshot(player)
                delay(POSITION_UPDATE_INTERVAL_MS)
            }
        }
    }

    private fun publishSnapshot(player: Player? = controller) {
        if (player == null) return
        // The queue follows the player's order and skips ids that have no model item.
        val items = buildList {
            for (index in 0 until player.mediaItemCount) {
                currentItems[player.getMediaItemAt(index).mediaId]?.let(::add)
            }
        }
        val currentId = player.currentMediaItem?.mediaId
        _state.update { previous ->
            previous.copy(
                currentItem = currentId?.let(currentItems::get),
                queue = items,
                queueIndex = player.currentMediaItemIndex.takeIf { it >= 0 } ?: -1,
                isPlaying = player.isPlaying,
                isLoading = player.playbackState == Player.STATE_BUFFERING,
                positionMs = player.currentPosition.coerceAtLeast(0L),
                durationMs = player.duration.takeIf { it > 0L } ?: 0L,
                bufferedPositionMs = player.bufferedPosition.coerceAtLeast(0L),
                playbackSpeed = player.playbackParameters.speed,
            )
        }
    }

    private fun toMediaItem(session: EmbySession?, item: EmbyMediaItem, localUri: Uri?): MediaItem {
        // Uses the album artist unless it is blank, otherwise the joined artist list; if both are
        // blank, a fallback label is used below.
        val artist = item.albumArtist.takeIf { it.isNotBlank() } ?: item.artists.joinToString("、")
        // A local file wins; otherwise a stream URL comes from the session; with neither, error
        // throws.
        val uri = localUri ?: session?.let { api.streamUrl(it, item) }?.let(Uri::parse)
            ?: error("离线文件不存在，无法播放")
        return MediaItem.Builder()
            .setMediaId(item.id)
            .setUri(uri)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(item.name)
                    .setArtist(artist.ifBlank { "未知艺术家" })
                    .setAlbumArtist(artist.ifBlank { "未知艺术家" })
                    .setAlbumTitle(item.album)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .setArtworkUri(item.posterUrl.takeIf { it.isNotBlank() }?.let(Uri::parse))
                    .build(),
            )
            .build()
    }

    /**
     * The type is compared case-insensitively, so "audio" and "AUDIO" both count.
     */
    private fun isAudio(item: EmbyMediaItem) = item.type.equals("Audio", ignoreCase = true)

    private fun EmbyMusicRepeatMode.toPlayerRepeatMode() = when (this) {
        EmbyMusicRepeatMode.OFF -> Player.REPEAT_MODE_OFF
        EmbyMusicRepeatMode.ONE -> Player.REPEAT_MODE_ONE
        EmbyMusicRepeatMode.ALL -> Player.REPEAT_MODE_ALL
    }

    private companion object {
        /**
         * The polling period and the pause before the one retry of a failed item.
         */
        const val POSITION_UPDATE_INTERVAL_MS = 500L
        const val RETRY_DELAY_MS = 700L
    }
}
