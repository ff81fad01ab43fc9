/*
 * Renders followed updates as one lazy list item through TvUpdatesRow. Unlike the recent-updates
 * and favorites rows, a click starts playback through PlayWorkAction instead of opening details,
 * so this class carries accounts and playing rather than selected.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.TvEmbyOrigin
import de.brasatra.hdsky.data.TvEmbyUpdate
import de.brasatra.hdsky.data.TvExternalAccount
import de.brasatra.hdsky.ui.EmbyViewModel

/** Composes the "追更提醒" row; clicking a work plays it from the start. */
internal class FollowingRowItem(
    private val following: List<TvEmbyUpdate>,
    private val hds: TvEmbyOrigin,
    private val viewModel: EmbyViewModel,
    private val legacyMode: MutableState<Boolean>,
    private val accounts: MutableState<List<TvExternalAccount>>,
    private val playing: MutableState<TvExternalPlay?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Clicks start at position zero, never at a saved point.
        TvUpdatesRow(
            title = "追更提醒",
            items = following,
            onClick = PlayWorkAction(hds, viewModel, legacyMode, accounts, playing),
        )
    }
}
