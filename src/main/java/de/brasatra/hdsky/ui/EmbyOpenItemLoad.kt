package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyBreadcrumb
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession

// Loads the children of the given item along the given breadcrumb path.
suspend fun EmbyViewModel.openItemLoad(
    emby: EmbySession,
    targetItem: EmbyMediaItem,
    targetPath: List<EmbyBreadcrumb>
) {
    // The item's own id is the parent for the listed children.
    val parentId = targetItem.id
    loadItemsNow(emby, parentId, targetPath)
}
