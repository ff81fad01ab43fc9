/*
 * Suspend callback that reloads items for the parent named by the last entry of the previous
 * breadcrumb trail.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyBreadcrumb
import de.brasatra.hdsky.model.EmbySession

private class GoBackReload(
    private val viewModel: EmbyViewModel,
    private val activeSession: EmbySession,
    private val previous: List<EmbyBreadcrumb>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // last() throws on an empty list, so previous must hold at least one entry.
        val parentId = previous.last().id
        viewModel.loadItemsNow(activeSession, parentId, previous)
    }
}
