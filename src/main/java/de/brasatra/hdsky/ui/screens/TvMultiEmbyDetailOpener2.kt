/*
 * Holds the same captured values as a function object. Each call with a work forwards them, with
 * that work, to tvMultiEmbyContentDetail.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.TvEmbyOrigin
import de.brasatra.hdsky.data.TvEmbyWork
import de.brasatra.hdsky.ui.EmbyViewModel

internal class TvMultiEmbyDetailOpener2(
    private val hds: TvEmbyOrigin?,
    private val viewModel: EmbyViewModel,
    private val legacyModeDelegate: MutableState<Boolean>,
    private val selectedDelegate: MutableState<TvEmbyWork?>,
) : (TvEmbyWork) -> Unit {
    override operator fun invoke(work: TvEmbyWork) {
    // The legacy-mode and selection holders are passed as the state objects themselves, not as
    // their current values.
    tvMultiEmbyContentDetail(hds, viewModel, legacyModeDelegate, selectedDelegate, work)
    }
}
