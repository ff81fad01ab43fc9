/*
 * Renders recent updates as one lazy list item through TvUpdatesRow. Each clickable work gets a
 * DetailAction, so it opens details with the captured origin, view model, legacyMode and selected
 * state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.TvEmbyOrigin
import de.brasatra.hdsky.data.TvEmbyUpdate
import de.brasatra.hdsky.data.TvEmbyWork
import de.brasatra.hdsky.ui.EmbyViewModel

/** Composes the "最近更新" row; clicking a work opens its detail view. */
internal class UpdatesRowItem(
    private val updates: List<TvEmbyUpdate>,
    private val hds: TvEmbyOrigin,
    private val viewModel: EmbyViewModel,
    private val legacyMode: MutableState<Boolean>,
    private val selected: MutableState<TvEmbyWork?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // This row and the following row both use TvUpdatesRow; only the click action differs,
        // opening details here and starting playback there.
        TvUpdatesRow(
            title = "最近更新",
            items = updates,
            onClick = DetailAction(hds, viewModel, legacyMode, selected),
        )
    }
}
