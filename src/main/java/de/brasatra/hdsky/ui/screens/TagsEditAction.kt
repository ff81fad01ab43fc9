/*
 * Wraps an edit callback as a no-argument action that always forwards the TAGS edit kind when
 * invoked.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DownloaderTaskEditKind

private class TagsEditAction(
    private val onEdit: (DownloaderTaskEditKind) -> Unit
) : () -> Unit {
    override fun invoke() = onEdit(DownloaderTaskEditKind.TAGS)
}
