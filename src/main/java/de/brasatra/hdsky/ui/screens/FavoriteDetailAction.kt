/*
 * Forwards a clicked favorite to tvMultiEmbyContentDetail with the captured origin, view model,
 * legacyMode and selected state. Its body matches DetailAction, so both lead to the same detail
 * call.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.TvEmbyOrigin
import de.brasatra.hdsky.data.TvEmbyWork
import de.brasatra.hdsky.ui.EmbyViewModel

/** Opens the detail view for a favorited work. */
internal class FavoriteDetailAction(
    private val hds: TvEmbyOrigin,
    private val viewModel: EmbyViewModel,
    private val legacyMode: MutableState<Boolean>,
    private val selected: MutableState<TvEmbyWork?>,
) : Function1<TvEmbyWork, Unit> {
    override fun invoke(work: TvEmbyWork) {
        tvMultiEmbyContentDetail(hds, viewModel, legacyMode, selected, work)
    }
}
