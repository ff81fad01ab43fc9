/*
 * Suspend callback that loads a session's libraries directly through the view model's library
 * controller.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class HybridLoadLibraries(
    private val viewModel: EmbyViewModel,
) : suspend (EmbySession) -> Unit {
    override suspend fun invoke(session: EmbySession) {
        viewModel.libraryController.loadLibraries(session)
    }
}
