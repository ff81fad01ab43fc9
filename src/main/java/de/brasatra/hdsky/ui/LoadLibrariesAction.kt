/*
 * Suspend callback that passes library loading for a session on to the view model.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

private class LoadLibrariesAction(
    private val viewModel: EmbyViewModel,
) : suspend (EmbySession) -> Unit {
    override suspend fun invoke(session: EmbySession): Unit = viewModel.loadLibraries(session)
}
