/*
 * Keys media items by section name and id, so items with the same id in different sections get
 * distinct keys.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicSection

private fun sectionItemKey(section: EmbyMusicSection): (EmbyMediaItem) -> Any =
    { item -> "section-${section.name}-${item.id}" }
