/*
 * Lazy list entry holding only a callback: it draws the music section row and passes onOpenSection
 * through, with no UI state involved.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyMusicSection

internal class MusicHomeSectionItem(
    private val onOpenSection: (EmbyMusicSection) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        MusicSectionRow(onOpenSection)
    }
}
