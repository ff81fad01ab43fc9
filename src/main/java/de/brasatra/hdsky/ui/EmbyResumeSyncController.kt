/*
 * Fetches resume entries for the current session and publishes them into the shared UI state in
 * three stages: first the bound entries, then the cloud-merged entries, then the enriched entries.
 * Between stages the job stops if the session or owner has changed, or if playback is loading or
 * present. Only one sync job runs at a time, and a request made meanwhile is either dropped or
 * queued and replayed when the job finishes.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.aggregateResumeEntries
import de.brasatra.hdsky.data.enrichHistory
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class EmbyResumeSyncController(
    private val api: EmbyApi,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<EmbyUiState>,
    private val bind: suspend (EmbySession, List<EmbyHistoryEntry>) -> List<EmbyHistoryEntry> = { _, entries -> entries },
    private val cloudMerge: suspend (EmbySession, List<EmbyHistoryEntry>) -> List<EmbyHistoryEntry> = { _, entries -> entries },
    private val ownerProvider: () -> Long = { 0L },
    private val sessionProvider: () -> EmbySession?
) {
    // syncJob and syncJobSession are set together on launch and cleared together in finally, so a
    // repeated request for the same running session can be recognised.
    private var syncJob: Job? = null
    private var syncJobSession: EmbySession? = null
    // Set when a request arrives while a job is running; the finally block reads it to start one
    // follow-up run.
    private var syncQueued = false

    // The flag is cleared before cancelling so the cancelled job's finally block does not start a
    // new sync.
    fun cancel() {
        syncQueued = false
        syncJob?.cancel()
    }

    fun sync(forceAfterCurrent: Boolean = false) {
        val startSession = sessionProvider() ?: return
        val current = state.value
        if (current.playbackUrl != null || current.loadingPlayback) return
        val activeJob = syncJob
        if (activeJob?.isActive == true) {
            // With the same session and no force, the running job already covers this request, so
            // it is dropped; otherwise a rerun is queued.
            if (!forceAfterCurrent && syncJobSession == startSession) return
            syncQueued = true
            return
        }
        syncQueued = false
        syncJobSession = startSession
        // Owner id captured at start; isCurrent compares against it so results fetched for a
        // previous owner are discarded.
        val startUid = ownerProvider()
        syncJob = scope.launch {
            try {
                val resume = api.resumeItems(startSession)
                if (!isCurrent(startSession, startUid)) return@launch
                val bound = bind(startSession, resume)
                if (!isCurrent(startSession, startUid)) return@launch
                val latest = state.value
                if (latest.playbackUrl != null || latest.loadingPlayback) return@launch
                val localResult = aggregateResumeEntries(bound)
                state.update { current ->
                    current.copy(
                        recentItems = localResult,
                        error = current.error?.takeUnless { it == RESUME_SYNC_ERROR }
                    )
                }
                // cloudMerge receives the bound entries, not the aggregated list, so aggregation
                // runs again on its output.
                val merged = cloudMerge(startSession, bound)
                val result = aggregateResumeEntries(merged)
                if (!isCurrent(startSession, startUid)) return@launch
                val settledResume = state.value
                if (settledResume.playbackUrl != null || settledResume.loadingPlayback) return@launch
                // Only replace the list if it was not changed elsewhere in the meantime
                state.update { current ->
                    if (current.recentItems == localResult) current.copy(recentItems = result) else current
                }
                val enriched = api.enrichHistory(startSession, merged)
                val enrichedResult = bind(startSession, enriched)
                if (!isCurrent(startSession, startUid)) return@launch
                // The enriched list is applied only if the state still holds the merged result
                // from the previous stage; any other write made meanwhile is kept.
                state.update { current ->
                    if (current.recentItems == result) {
                        current.copy(recentItems = aggregateResumeEntries(enrichedResult))
                    } else {
                        current
                    }
                }
            } catch (throwable: CancellationException) {
                // Cancellation is rethrown so cancel() ends the job instead of being reported as a
                // sync error.
                throw throwable
            } catch (throwable: Throwable) {
                // The error is set only for the unchanged session and owner, and an existing error
                // is not overwritten.
                if (isCurrent(startSession, startUid)) {
                    state.update { current ->
                        current.copy(error = current.error ?: RESUME_SYNC_ERROR)
                    }
                }
            } finally {
                // After cancel(), a newer job may already be registered, so only the job still
                // stored here clears the fields.
                if (syncJob === coroutineContext[Job]) {
                    syncJob = null
                    syncJobSession = null
                }
                // The rerun is forced so it starts even for the same session; sync() resets
                // syncQueued, so at most one rerun follows.
                if (syncQueued && sessionProvider() != null) {
                    sync(forceAfterCurrent = true)
                }
            }
        }
    }

    private fun isCurrent(session: EmbySession, uid: Long): Boolean {
        return sessionProvider() == session && ownerProvider() == uid
    }

    private companion object {
        const val RESUME_SYNC_ERROR = "继续观看同步失败，请刷新重试"
    }
}
