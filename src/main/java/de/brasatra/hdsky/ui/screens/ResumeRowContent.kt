/*
 * Supplies the items of a horizontal lazy list of resume cards. An instance is a function object
 * that is invoked with the LazyListScope, and the shared mutable state holders it captures are
 * passed unchanged to tvMultiEmbyContentPlay on every click. Each item is a column holding the
 * primary card, which shows remaining minutes and a progress bar. When the card has alternatives,
 * a row of them follows below.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

import de.brasatra.hdsky.data.TvEmbyOrigin
import de.brasatra.hdsky.data.TvEmbyResumeCard
import de.brasatra.hdsky.data.TvExternalAccount
import de.brasatra.hdsky.ui.EmbyViewModel

internal class ResumeRowContent(
    private val resume: List<TvEmbyResumeCard>,
    private val allResumeState: MutableState<Boolean>,
    private val hds: TvEmbyOrigin,
    private val viewModel: EmbyViewModel,
    private val legacyModeState: MutableState<Boolean>,
    private val accountsState: MutableState<List<TvExternalAccount>>,
    private val playingState: MutableState<TvExternalPlay?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // Only the first eight cards unless the full resume list is expanded
        val list = if (allResumeState.value) resume else resume.take(8)
        // Item keys come from the primary source key, and LazyList requires keys to be unique
        // within the list.
        lazyRow.items(
            list.size,
            key = { index -> list[index].primary.source.key },
            contentType = { null },
        ) { i ->
            val card = list[i]
            val primary = card.primary
            val durationMs = primary.progress.durationMs
            // Clamped so a position past the end yields 0 rather than a negative value. For
            // example, a duration of 3,600,000 and a position of 1,500,000 give 2,100,000, which
            // floors to 35 minutes in the label.
            val left = (durationMs - primary.progress.positionMs).coerceAtLeast(0L)
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // With the same numbers, progress is 1,500,000 / 3,600,000, about 0.42, kept
                // within 0 to 1.
                TvExternalCard(
                    work = primary.source,
                    year = if (durationMs > 0L) {
                        "剩余 ${left / 60_000L} 分钟"
                    } else {
                        ""
                    },
                    progress = if (durationMs > 0L) {
                        (primary.progress.positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
                    } else {
                        // A duration of zero or less hides the bar and empties the label, which
                        // avoids dividing by that duration.
                        null
                    },
                ) {
                    tvMultiEmbyContentPlay(
                        hds = hds,
                        viewModel = viewModel,
                        legacyModeState = legacyModeState,
                        accountsState = accountsState,
                        playingState = playingState,
                        work = primary.source,
                        resumePositionMs = primary.progress.positionMs,
                    )
                }
                if (card.alternatives.isNotEmpty()) {
                    // Each alternate reports its own work and position through onPlay, which
                    // reaches the same play call with the same shared state.
                    TvResumeAlternates(
                        card = card,
                        onPlay = { work, posMs ->
                            tvMultiEmbyContentPlay(
                                hds = hds,
                                viewModel = viewModel,
                                legacyModeState = legacyModeState,
                                accountsState = accountsState,
                                playingState = playingState,
                                work = work,
                                resumePositionMs = posMs,
                            )
                        },
                    )
                }
            }
        }
    }
}
