/*
 * Wraps onPlayMusic into a no-argument click handler that plays item within items.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

internal fun musicPlayAction(
    onPlayMusic: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit,
    item: EmbyMediaItem,
    items: List<EmbyMediaItem>,
): () -> Unit = { onPlayMusic(item, items) }
