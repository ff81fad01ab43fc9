/*
 * Reloads the items of the innermost breadcrumb while keeping the full trail.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyBreadcrumb
import de.brasatra.hdsky.model.EmbySession

internal suspend fun EmbyViewModel.refreshItems(
    session: EmbySession,
    breadcrumbs: List<EmbyBreadcrumb>,
) {
    // last() throws on an empty list, so callers must pass at least one breadcrumb.
    loadItemsNow(session, breadcrumbs.last().id, breadcrumbs)
}
