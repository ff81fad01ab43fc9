/*
 * Forwards directory progress to the repository only while the session given at construction is
 * still its owner, so progress from a replaced session is dropped.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession

private class SyncDirectoryProgress(
    private val repository: TvHybridRepository,
    private val session: EmbySession,
) : (String, Int, Int) -> Unit {
    override fun invoke(phase: String, done: Int, total: Int) {
        if (repository.owner == session) repository.directoryProgress(phase, done, total)
    }
}
