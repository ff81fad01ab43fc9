/*
 * Suspend callback that applies cached media for the session first, then loads that session's
 * libraries.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

private class BindMediaAccountStep(
    private val viewModel: EmbyViewModel,
    private val session: EmbySession,
) : suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.applyCachedMedia(session)
        viewModel.loadLibraries(session)
    }
}
