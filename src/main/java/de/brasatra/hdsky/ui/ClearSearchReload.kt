/*
 * Suspend callback that reloads items under the last breadcrumb and passes the whole breadcrumb
 * trail along.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyBreadcrumb
import de.brasatra.hdsky.model.EmbySession

private class ClearSearchReload(
    private val viewModel: EmbyViewModel,
    private val activeSession: EmbySession,
    private val breadcrumbs: List<EmbyBreadcrumb>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // last() throws on an empty list, so breadcrumbs must hold at least one entry.
        val parentId = breadcrumbs.last().id
        viewModel.loadItemsNow(activeSession, parentId, breadcrumbs)
    }
}
