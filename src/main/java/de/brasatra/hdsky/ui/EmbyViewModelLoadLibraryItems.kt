/*
 * Loads a library's items by passing the session, the library's id and the breadcrumb trail on to
 * loadItemsNow.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyBreadcrumb
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbySession

suspend fun EmbyViewModel.loadLibraryItems(
    activeSession: EmbySession,
    library: EmbyLibrary,
    breadcrumbs: List<EmbyBreadcrumb>,
) {
    loadItemsNow(activeSession, library.id, breadcrumbs)
}
