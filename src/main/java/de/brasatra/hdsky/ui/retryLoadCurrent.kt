/*
 * Retries loading the current session with a reset callback built for this controller.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal fun retryLoadCurrent(
    controller: TvHybridController,
    owner: EmbySession,
) {
    loadCurrent(controller, owner, resetDirectoryInstallOnce(controller))
}
