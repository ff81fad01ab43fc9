/*
 * Renders the favorites list as one lazy list item through TvExternalRow. Each work's open action
 * is a FavoriteDetailAction built from the same captured state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.TvEmbyOrigin
import de.brasatra.hdsky.data.TvEmbyWork
import de.brasatra.hdsky.ui.EmbyViewModel

/** Composes the "我的收藏" row; clicking a work opens its detail view. */
internal class FavoritesRowItem(
    private val favorites: List<TvEmbyWork>,
    private val hds: TvEmbyOrigin,
    private val viewModel: EmbyViewModel,
    private val legacyMode: MutableState<Boolean>,
    private val selected: MutableState<TvEmbyWork?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The action receives the MutableState holders themselves, not their current values, and a
        // new one is built on each composition.
        TvExternalRow(
            title = "我的收藏",
            works = favorites,
            onOpen = FavoriteDetailAction(hds, viewModel, legacyMode, selected),
        )
    }
}
