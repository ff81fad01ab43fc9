/*
 * Retries the current load, clearing the directory install flag once the callback runs.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal fun TvHybridController.retryLoadCurrentCleared(owner: EmbySession) {
    // The lambda sets requiresInstall to false only when loadCurrent invokes it.
    loadCurrent(this, owner, clearDirectoryInstallFlag())
}
