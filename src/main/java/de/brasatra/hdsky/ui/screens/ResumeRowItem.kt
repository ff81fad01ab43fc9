/*
 * Builds the resume section as one lazy list item: a header Row with an optional expand toggle,
 * then a LazyRow of EmbyMediaCard entries. allResume is shared state, so flipping it recomposes
 * the list between the first eight cards and all of them. Each card's progress fraction comes from
 * its saved ticks and runtime. Clicking a card resumes playback at those ticks through
 * TvMultiEmbyContent$play.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.TvEmbyOrigin
import de.brasatra.hdsky.data.TvEmbyResumeCard
import de.brasatra.hdsky.data.TvExternalAccount
import de.brasatra.hdsky.ui.EmbyViewModel
import de.brasatra.hdsky.ui.tv.TvButton
import kotlin.jvm.functions.Function3

/** Composes the "继续观看" header row with a show-all toggle once there are more than eight cards,
 *  followed by the row of resume cards. */
internal class ResumeRowItem(
    private val resume: List<TvEmbyResumeCard>,
    private val allResume: MutableState<Boolean>,
    private val hds: TvEmbyOrigin,
    private val viewModel: EmbyViewModel,
    private val legacyMode: MutableState<Boolean>,
    private val accounts: MutableState<List<TvExternalAccount>>,
    private val playing: MutableState<TvExternalPlay?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("继续观看", style = MaterialTheme.typography.titleLarge)
            // The toggle appears only with more than eight cards and just flips allResume; the
            // row below shows the first eight cards unless allResume is set.
            if (resume.size > 8) {
                TvButton(
                    onClick = { allResume.value = !allResume.value },
                ) {
                    Text(if (allResume.value) "显示较少" else "显示全部")
                }
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keys come from embyId, so ids must be unique within the shown list for LazyRow. With
            // eight or fewer cards, take(8) returns them all.
            items(if (allResume.value) resume else resume.take(8), key = { it.embyId }) { card ->
                // Emby ticks are 100 ns units: 600,000,000 ticks make one minute.
                val progress = if (card.runtimeMinutes > 0) {
                    (card.ticks / 600_000_000f / card.runtimeMinutes).coerceIn(0f, 1f)
                } else {
                    // A runtime of zero or less skips the division and shows no progress. For
                    // example, 18,000,000,000 ticks is 30 minutes, so a 60-minute runtime gives
                    // 0.5, and ticks past the runtime clamp to 1.
                    0f
                }
                // The subtitle falls back to the work's own subtitle when episodeLabel is blank,
                // and the width bounds keep each card between 184 and 232 dp.
                EmbyMediaCard(
                    item = card.work.toEmbyMediaItem(
                        progress = progress,
                        subtitle = card.episodeLabel.ifBlank { card.work.subtitle },
                    ),
                    onClick = {
                        `TvMultiEmbyContent$play`(
                            hds,
                            viewModel,
                            legacyMode,
                            accounts,
                            playing,
                            card.work,
                            card.ticks,
                        )
                    },
                    modifier = Modifier.widthIn(min = 184.dp, max = 232.dp),
                )
            }
        }
    }
}
