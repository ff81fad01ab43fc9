/*
 * When invoked, asks the edit callback for a path edit, leaving the menu untouched.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DownloaderTaskEditKind

internal class MenuEditPathAction(
    private val onEdit: (DownloaderTaskEditKind) -> Unit,
) : () -> Unit {
    override fun invoke() = onEdit(DownloaderTaskEditKind.PATH)
}
