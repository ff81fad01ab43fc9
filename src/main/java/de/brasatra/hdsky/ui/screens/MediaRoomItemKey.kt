/*
 * Builds keys such as "music-42" or "video-42" from the kind and item id.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private fun mediaRoomItemKey(isMusic: Boolean): (EmbyMediaItem) -> String = { item -> "${if (isMusic) "music" else "video"}-${item.id}" }
