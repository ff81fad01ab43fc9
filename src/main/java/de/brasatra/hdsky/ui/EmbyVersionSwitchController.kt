/*
 * Switches playback of an Emby item to another version (media source and play method) and, if the
 * new stream fails to start, restores the version that was playing before. select prepares the
 * target source in a coroutine and checks that the session and play session have not changed. It
 * then writes the new source into the UI state and keeps the previous state in pending. started
 * clears pending once an event for the new play session arrives, and saves the choice through
 * support. rollback takes pending on a matching failure and prepares the old item again.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.sourceForVariant
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackFailure
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.requiresDiscIndex

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class EmbyVersionSwitchController(
    private val scope: CoroutineScope,
    private val support: EmbyVersionSupport,
    private val api: EmbyApi,
    private val session: () -> EmbySession?,
    private val state: () -> EmbyUiState,
    private val update: ((EmbyUiState) -> EmbyUiState) -> Unit,
    private val prepare: suspend (EmbySession, EmbyMediaItem) -> EmbyPlaybackSource,
    private val loadPreference: (EmbyMediaItem) -> EmbyContentPlaybackPreference,
    private val indexSource: suspend (EmbySession, EmbyMediaItem, EmbyPlaybackSource) -> EmbyPlaybackSource,
) {
    /**
     * Coroutine of the latest select or rollback. While it is active, select refuses new switches.
     */
    private var job: Job? = null
    /**
     * UI state from before the last applied switch. A non-null value means the new stream has not
     * yet confirmed its start, and it is what rollback restores.
     */
    private var pending: EmbyUiState? = null
    /**
     * The position and paused flag captured at switch time are reused by rollback, so the restored
     * version resumes where the user was.
     */
    private var pendingPosition = 0L
    private var pendingPaused = false
    /**
     * Timer that posts a slow-start notice after 8 seconds. started and cancel stop it.
     */
    private var watchdog: Job? = null

    /**
     * Stops any running switch or rollback and the timer, and forgets the saved state, so a later
     * failure no longer triggers rollback.
     */
    fun cancel() {
        job?.cancel()
        watchdog?.cancel()
        pending = null
    }

    /**
     * complete gets false when the call is refused up front, when the target cannot be prepared,
     * or when the result is dropped. It gets true once the new source is in the state.
     */
    fun select(variant: EmbyPlaybackVariant, position: Long, wasPlaying: Boolean, complete: (Boolean) -> Unit) {
        if (job?.isActive == true || pending != null) return complete(false)
        val previous = state()
        val previousItem = previous.selectedItem ?: return complete(false)
        val currentSession = session() ?: return complete(false)
        // A variant without its own item switches sources of the currently selected item.
        val targetItem = variant.item ?: previousItem
        update { previousState ->
            previousState.copy(status = EmbyPlaybackStatus.LOADING, error = null, selectedPlaybackVariant = variant)
        }
        job = scope.launch {
            try {
                // If preparing fails or no variant matches, the exception reaches the catch below,
                // which sets ERROR and reports false.
                val targetSource = prepare(currentSession, targetItem)
                // A blank media source id or a metadata-only variant matches any candidate on that criterion
                val selected = targetSource.variants.firstOrNull { candidate ->
                    (variant.mediaSourceId.isBlank() || candidate.mediaSourceId == variant.mediaSourceId) &&
                        (variant.metadataOnly || candidate.method == variant.method)
                } ?: error("目标片源已失效")
                // For episodes, already loaded seasons that contain the target (by id or by a
                // non-blank catalog work key) are kept. Seasons are fetched only when none match
                // and the item has no catalog key but a series id; otherwise the list is empty.
                val seasons = if (targetItem.type.equals("Episode", true)) {
                    val loaded = previous.playbackSeasons.filter { season ->
                        season.episodes.any { episode -> episode.id == targetItem.id || (episode.catalogWorkKey.isNotBlank() && episode.catalogWorkKey == targetItem.catalogWorkKey) }
                    }
                    loaded.ifEmpty { targetItem.takeIf { it.catalogWorkKey.isBlank() && it.seriesId.isNotBlank() }?.let { api.seriesDetails(currentSession, it.seriesId) }.orEmpty() }
                } else emptyList()
                // The prepared source's disc index is reused only when the chosen variant is that
                // source's own media source; otherwise indexSource computes it. The earlier
                // variant list is kept.
                val selectedSource = sourceForVariant(targetSource, selected).let { selectedSource ->
                    when {
                        !requiresDiscIndex(targetItem, selectedSource) -> selectedSource
                        selected.mediaSourceId == targetSource.mediaSourceId && targetSource.discIndex != null -> selectedSource.copy(discIndex = targetSource.discIndex)
                        else -> indexSource(currentSession, targetItem, selectedSource)
                    }
                }.copy(
                    variants = previous.playbackSource?.variants ?: emptyList(),
                    selectedVariantName = variant.name,
                )
                // Drop the result if the session or the playing stream changed meanwhile
                if (session() != currentSession || state().playbackSource?.playSessionId != previous.playbackSource?.playSessionId) {
                    // LOADING is undone only if no newer selection replaced this variant. A status
                    // that has already moved on is kept.
                    update { current ->
                        if (current.selectedPlaybackVariant != variant) current
                        else current.copy(
                            status = if (current.status == EmbyPlaybackStatus.LOADING) previous.status else current.status,
                            selectedPlaybackVariant = previous.selectedPlaybackVariant,
                        )
                    }
                    complete(false)
                    return@launch
                }
                // Recorded before the state update, so started and rollback can match events for
                // the new play session against it.
                pending = previous
                pendingPosition = position
                pendingPaused = !wasPlaying
                update {
                    it.copy(
                        selectedItem = targetItem,
                        playbackSeasons = seasons,
                        status = EmbyPlaybackStatus.READY,
                        playbackSource = selectedSource,
                        resumePaused = !wasPlaying,
                        resumePositionMs = position,
                        contentPlaybackPreference = loadPreference(targetItem),
                        lastVersionFailureMessage = null,
                    )
                }
                complete(true)
                // Launched in the controller's scope, not as a child of this job, so it outlives
                // the job. It only posts a notice while the switch is unconfirmed and the same
                // play session is current; it does not roll back.
                watchdog = this@EmbyVersionSwitchController.scope.launch {
                    delay(8_000)
                    if (pending != null && state().playbackSource?.playSessionId == selectedSource.playSessionId) {
                        update { current -> current.copy(lastVersionFailureMessage = "Emby 未在 8 秒内确认播放，可继续等待或播放其他版本") }
                    }
                }
            } catch (cancel: CancellationException) {
                // Rethrown so that cancel() ends the coroutine without marking an error.
                throw cancel
            } catch (error: Exception) {
                update {
                    it.copy(
                        status = EmbyPlaybackStatus.ERROR,
                        message = error.message ?: "切换版本失败",
                    )
                }
                complete(false)
            }
        }
    }

    fun started(event: EmbyPlaybackEvent) {
        // Ignored unless a switch awaits confirmation and the event belongs to the current play
        // session. The save is skipped when there is no session.
        if (pending == null || state().playbackSource?.playSessionId != event.source.playSessionId) return
        session()?.let { support.save(it, event.item, event.source) }
        pending = null
        watchdog?.cancel()
    }

    /**
     * Returns true when it takes over the failure of an unconfirmed switch. pending is cleared
     * before the session check, so a missing session also discards it.
     */
    fun rollback(failure: EmbyPlaybackFailure): Boolean {
        val previous = pending ?: return false
        if (state().playbackSource?.playSessionId != failure.source.playSessionId) return false
        pending = null
        val currentSession = session() ?: return false
        val previousItem = previous.selectedItem ?: return false
        job = scope.launch {
            try {
                // Picks the previous media source id again among the freshly prepared variants,
                // falling back to the prepared default. The disc index is recomputed when
                // required.
                val source = prepare(currentSession, previousItem).let { prepared ->
                    prepared.variants.firstOrNull { it.mediaSourceId == previous.playbackSource?.mediaSourceId }?.let { sourceForVariant(prepared, it) } ?: prepared
                }.let { prepared ->
                    if (!requiresDiscIndex(previousItem, prepared)) prepared
                    else indexSource(currentSession, previousItem, prepared)
                }.copy(variants = previous.playbackSource?.variants ?: emptyList())
                // If the session changed while preparing, the restore is dropped without notice.
                if (session() == currentSession) {
                    update { it.copy(selectedItem = previous.selectedItem, playbackSeasons = previous.playbackSeasons, status = EmbyPlaybackStatus.READY, playbackSource = source, resumePaused = pendingPaused, resumePositionMs = pendingPosition, selectedPlaybackVariant = previous.selectedPlaybackVariant) }
                }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (error: Exception) {
                // The state is not reset here; only a message is set, so the user can retry by
                // hand.
                update { current -> current.copy(lastVersionFailureMessage = "切换失败且恢复旧版本失败：${error.message ?: "请手动重试"}") }
            }
        }
        return true
    }
}
