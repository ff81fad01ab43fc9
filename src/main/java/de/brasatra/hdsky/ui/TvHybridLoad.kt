/*
 * Runs a polling loop for one session that decides, on each turn, whether to start an asynchronous
 * refresh pass, using a refresh policy restored from and saved back to a checkpoint. A pass
 * refreshes the repository and publishes the result. When the directory is due, forced or retried,
 * the pass also syncs the directory and rebinds the resume items. On failure it records a
 * diagnostic, and on TvHybridUnavailable it falls back to direct mode. The loop stops once the
 * controller's session is no longer owner or the repository is inactive. The two helpers below run
 * a callback and relaunch loading, or set retryDirectory so the next pass syncs the directory.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.TvHybridRefreshPolicy
import de.brasatra.hdsky.data.TvHybridUnavailable
import de.brasatra.hdsky.data.aggregateResumeEntries
import de.brasatra.hdsky.model.EmbySession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.runTvHybridLoad(force: Boolean, controller: TvHybridController, owner: EmbySession, checkpointKey: String) {
        // The checkpoint is read on the IO dispatcher, so pacing continues from the values stored
        // by earlier runs.
        val policy = TvHybridRefreshPolicy(
            withContext(Dispatchers.IO) { controller.readCheckpointPolicy(owner, checkpointKey) }
        )
        var forceNext = force
        delay(3_000)
        // resumeEpoch is sampled after the 3-second wait, so an epoch change during that wait does
        // not re-arm the flag; the flag starts armed anyway.
        var directoryPassAt = controller.resumeEpoch
        var immediateDirectory = true
        while (controller.session() == owner && controller.repository.active(owner)) {
            // A new resume epoch re-arms the immediate flag, so the next eligible turn calls
            // policy.due with immediate = true.
            if (directoryPassAt != controller.resumeEpoch) {
                directoryPassAt = controller.resumeEpoch
                immediateDirectory = true
            }
            val immediate = immediateDirectory && controller.eligible()
            // The flag is used up only on an eligible turn; while ineligible it stays armed.
            if (controller.eligible()) immediateDirectory = false
            // Both bracketed conditions must hold. For example, forceNext = true skips mayAttempt
            // and due, but eligibility is still required.
            val pass = if (controller.eligible() &&
                (forceNext || controller.retryDirectory || policy.mayAttempt(System.currentTimeMillis())) &&
                (forceNext || controller.retryDirectory || policy.due(System.currentTimeMillis(), immediate) ||
                    controller.directoryAllowed &&
                    policy.directoryDue(System.currentTimeMillis(), controller.repository.summaryVersion))
            ) {
                async {
                    try {
                        val result = controller.repository.refresh(owner)
                        if (controller.session() == owner && controller.eligible()) controller.publish(owner, result)
                        // The check is recorded and stored before the directory sync, so a sync
                        // failure still leaves this refresh's timing persisted.
                        policy.checked(System.currentTimeMillis(), controller.repository.updating)
                        withContext(Dispatchers.IO) { controller.storeCheckpoint(checkpointKey, policy) }
                        if (controller.session() == owner && controller.eligible() && controller.directoryAllowed && (forceNext || controller.retryDirectory ||
                                policy.directoryDue(System.currentTimeMillis(), controller.repository.summaryVersion))
                        ) {
                            controller.repository.syncDirectory(owner)
                            policy.directorySucceeded(System.currentTimeMillis(), controller.repository.summaryVersion)
                            val rawResume = controller.state.value.recentItems
                            // rawResume is a snapshot, and the update below swaps recentItems only
                            // if they still equal it. This keeps a newer publish from being
                            // overwritten by a stale binding.
                            val bound = controller.repository.bindResume(owner, rawResume)
                            if (controller.session() == owner) {
                                controller.state.update { current ->
                                    if (current.recentItems == rawResume) current.copy(
                                        recentItems = aggregateResumeEntries(bound, true)
                                    ) else current
                                }
                            }
                        }
                        // The one-shot forceNext and retryDirectory flags are cleared only after
                        // the whole pass succeeds, or in the failure path below.
                        policy.succeeded(System.currentTimeMillis(), controller.repository.updating)
                        forceNext = false
                        controller.retryDirectory = false
                        withContext(Dispatchers.IO) { controller.storeCheckpointAgain(checkpointKey, policy) }
                    } catch (cause: CancellationException) {
                        // Cancellation is rethrown so that cancelAndJoin ends the pass without
                        // recording policy.failed.
                        throw cause
                    } catch (exception: Exception) {
                        val diagnostic = withContext(Dispatchers.IO) { controller.reportLoadFailure(exception) }
                        // If directoryInstall is null, it stays null; otherwise the panel stops
                        // running and shows the diagnostic.
                        if (controller.session() == owner) controller.state.update { current ->
                            current.copy(directoryInstall = current.directoryInstall?.copy(running = false, message = diagnostic))
                        }
                        policy.failed(System.currentTimeMillis())
                        forceNext = false
                        controller.retryDirectory = false
                        withContext(Dispatchers.IO) { controller.storeCheckpointCatching(checkpointKey, policy) }
                        // On TvHybridUnavailable for the current session, the repository is
                        // cancelled, the library sections are emptied and control moves to direct.
                        if (controller.session() == owner && exception is TvHybridUnavailable) {
                            controller.repository.cancel()
                            controller.state.update {
                                it.copy(librarySections = emptyList())
                            }
                            controller.direct(owner)
                        }
                    }
                }
            } else null
            if (pass != null) {
                // Poll the pass; abandon it once the session changes or the controller is no longer eligible.
                while (pass.isActive && controller.session() == owner && controller.eligible()) delay(100)
                // A pass that is still active here was abandoned and is cancelled. A finished pass
                // is awaited, which rethrows anything that escaped its own handlers.
                if (pass.isActive) pass.cancelAndJoin() else pass.await()
            }
            // Waits between turns before the loop condition is checked again.
            delay(400)
        }
    }

/** Loads [owner]'s catalogue again on the controller's scope, once [callback] has set the install panel's state. */
internal fun loadCurrent(controller: TvHybridController, owner: EmbySession, callback: () -> Unit) {
    callback()
    // Launched on the controller's scope, so this returns without waiting for the load.
    controller.scope.launch { controller.load(owner) }
}

/** A callback after which the refresh loop syncs the directory once more (runTvHybridLoad clears retryDirectory). */
internal fun resetDirectoryInstallOnce(controller: TvHybridController): () -> Unit = { controller.retryDirectory = true }
