/*
 * Composes the continue-watching section of the home list: a section title followed by a
 * horizontal TvHomeLazyRow whose items come from RecentRowContent. The row is wired into body
 * focus through bodyEntry under the "recent" body key, using the shared focus requester and the
 * first-body key. Every callback and the list state pass straight through to the cards.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.tv.TvHomeLazyRow
import de.brasatra.hdsky.ui.tv.TvWatchNavigation

internal class RecentSection(
    private val recentItems: List<EmbyHistoryEntry>,
    private val firstBody: String,
    private val bodyFocus: FocusRequester,
    private val onResumeItem: (EmbyMediaItem) -> Unit,
    private val state: EmbyUiState,
    private val watchNavigation: TvWatchNavigation,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val listState: LazyListState,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C252@14220L35,253@14276L715:EmbyHomeScreen.kt#qto22t")
        // Mask 0x51 checks bits 0, 4 and 6. The section is reused only when bit 4 alone is set and
        // the composer is skipping; otherwise the title and row are composed again.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    323130792,
                    changed,
                    -1,
                    "de.brasatra.hdsky.ui.screens.EmbyHomeScreen.<anonymous>.<anonymous>.<anonymous> (EmbyHomeScreen.kt:252)"
                )
            }
            HomeSectionTitle(
                "继续观看",
                "从上次进度继续",
                composer,
                54
            )
            // The row key is the first history entry's id, falling back to the empty string for an
            // empty list or a missing id. Because distinctBy keeps first occurrences, that entry
            // is also the first card shown, so a new first entry changes the key. The full,
            // undeduplicated list goes to RecentRowContent, which removes repeated focus keys
            // itself.
            TvHomeLazyRow(
                bodyKey = "recent",
                modifier = bodyEntry(modifier = Modifier, first = firstBody, bodyFocus = bodyFocus, bodyKey = "recent"),
                key = recentItems.firstOrNull()?.item?.id ?: "",
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                content = RecentRowContent(
                    onResumeItem = onResumeItem,
                    recentItems = recentItems,
                    state = state,
                    watchNavigation = watchNavigation,
                    onOpenItem = onOpenItem,
                    listState = listState
                ),
                composer,
                221190,
                4
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
