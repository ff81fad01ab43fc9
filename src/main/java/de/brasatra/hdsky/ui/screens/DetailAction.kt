/*
 * Wraps a click on a work into a tvMultiEmbyContentDetail call. It carries the captured origin,
 * view model and both state holders, so a row only needs a one-argument callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.TvEmbyOrigin
import de.brasatra.hdsky.data.TvEmbyWork
import de.brasatra.hdsky.ui.EmbyViewModel

/** Opens the detail view for the given work. */
internal class DetailAction(
    private val hds: TvEmbyOrigin,
    private val viewModel: EmbyViewModel,
    private val legacyMode: MutableState<Boolean>,
    private val selected: MutableState<TvEmbyWork?>,
) : Function1<TvEmbyWork, Unit> {
    override fun invoke(work: TvEmbyWork) {
        tvMultiEmbyContentDetail(hds, viewModel, legacyMode, selected, work)
    }
}
