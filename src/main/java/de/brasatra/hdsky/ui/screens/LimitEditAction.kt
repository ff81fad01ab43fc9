/*
 * Wraps an edit callback as a no-argument action that always forwards the LIMIT edit kind when
 * invoked.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DownloaderTaskEditKind

private class LimitEditAction(
    private val onEdit: (DownloaderTaskEditKind) -> Unit
) : () -> Unit {
    override fun invoke() = onEdit(DownloaderTaskEditKind.LIMIT)
}
