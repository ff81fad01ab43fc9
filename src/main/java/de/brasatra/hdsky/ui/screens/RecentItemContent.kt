/*
 * Composes one card of the recent-history row for a given index. It records whether the item scope
 * and index changed, and skips the card when nothing relevant changed and the composer allows
 * skipping. Otherwise it renders TvRecentActionsCard with four callbacks, each built from the
 * entry at that index. Trace events bracket the work only while a trace is running.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.tv.TvWatchNavigation

internal class RecentItemContent(
    private val items: List<EmbyHistoryEntry>,
    private val onResumeItem: (EmbyMediaItem) -> Unit,
    private val state: EmbyUiState,
    private val watchNavigation: TvWatchNavigation,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val listState: LazyListState,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 0b110 hold the scope's change state; when the caller supplied none,
        // composer.changed(scope) fills in 4 for changed or 2 for unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Bits 0x30 hold the index state in the same way: 32 if the index changed, 16 if not.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Masking with 0x93 and matching 146 requires scope bits 2, index bits 16, bit 0x80 set
        // and bit 0 clear. For example, dirty 0x92 with a skipping composer keeps the previous
        // card and returns before any list lookup.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // The index comes from the size of the same list in RecentRowContent, so it stays in
        // bounds.
        val recent = items[index]
        sourceInformationMarkerStart(composer, -1549801513, "C*255@14725L218:EmbyHomeScreen.kt#qto22t")
        // Every callback captures this entry, so each card's resume, restart, details and remove
        // actions affect only its own history entry.
        TvRecentActionsCard(
            recent = recent,
            onResume = ResumeRecentAction(onResumeItem, recent),
            onPlayFromStart = PlayFromStartAction(state, recent),
            onOpenDetails = OpenDetailsAction(recent, state, watchNavigation, onOpenItem, listState),
            onRemoveHistory = RemoveResumeAction(state, recent),
            composer,
            EmbyHistoryEntry.`$stable`
        )
        sourceInformationMarkerEnd(composer)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
