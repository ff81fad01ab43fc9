/*
 * Click action that passes its captured section to onOpenSection when invoked.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMusicSection

private class EmbyMusicSectionOpenAction(
    private val onOpenSection: (EmbyMusicSection) -> Unit,
    private val section: EmbyMusicSection,
) : () -> Unit {
    override fun invoke() {
        onOpenSection(section)
    }
}
