/*
 * Retries the current load, setting the directory install flag once the callback runs.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal fun TvHybridController.retryLoadCurrentSet(owner: EmbySession) {
    // The lambda sets requiresInstall to true only when loadCurrent invokes it.
    loadCurrent(this, owner, setDirectoryInstallFlag())
}
