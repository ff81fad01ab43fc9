/*
 * Turns a click on a work into a tvMultiEmbyContentPlay call. It passes the captured origin, view
 * model, legacyMode, account list and playing holder along with the work.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.TvEmbyOrigin
import de.brasatra.hdsky.data.TvEmbyWork
import de.brasatra.hdsky.data.TvExternalAccount
import de.brasatra.hdsky.ui.EmbyViewModel

/** Plays the given work from position zero. */
internal class PlayWorkAction(
    private val hds: TvEmbyOrigin,
    private val viewModel: EmbyViewModel,
    private val legacyMode: MutableState<Boolean>,
    private val accounts: MutableState<List<TvExternalAccount>>,
    private val playing: MutableState<TvExternalPlay?>,
) : Function1<TvEmbyWork, Unit> {
    override fun invoke(work: TvEmbyWork) {
        // The fixed 0L start position is what separates this from the resume row, which passes the
        // card's saved ticks instead.
        tvMultiEmbyContentPlay(
            hds,
            viewModel,
            legacyMode,
            accounts,
            playing,
            work,
            0L,
        )
    }
}
