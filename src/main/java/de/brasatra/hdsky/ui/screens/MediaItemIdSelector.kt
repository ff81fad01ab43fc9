/*
 * Function object that returns each media item's id, typed as Any.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private object MediaItemIdSelector : (EmbyMediaItem) -> Any {
    override fun invoke(item: EmbyMediaItem): Any = item.id
}
