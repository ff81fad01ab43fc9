/*
 * Draws the shelf at a given index of a lazy list as a column holding an optional header button
 * above a TvExternalRow of its items. When the shelf has a library, the header button either puts
 * the shelf's external source into libraryState or asks the view model to select that library.
 * Without a library, the label is passed to the row as its title instead. Each item's content is
 * built by tvMultiEmbyContentDetail, which gets the origin, view model, legacy-mode and selection
 * states held by this class.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import de.brasatra.hdsky.data.TvEmbyOrigin
import de.brasatra.hdsky.data.TvEmbyWork
import de.brasatra.hdsky.data.TvExternalShelf
import de.brasatra.hdsky.ui.EmbyViewModel
import de.brasatra.hdsky.ui.tv.TvButton

private class ShelfItemContent(
    private val items: List<TvMultiShelf>,
    private val viewModel: EmbyViewModel,
    private val libraryState: MutableState<TvExternalShelf?>,
    private val hds: TvEmbyOrigin,
    private val legacyModeState: MutableState<Boolean>,
    private val selectedState: MutableState<TvEmbyWork?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val shelf = items[index]
        val library = shelf.library
        // Library name, or 最近添加 when there is no library, joined with the origin label; for
        // example "Movies" and an origin labelled "Emby" give "Movies · Emby".
        val shelfLabel = "${library?.name ?: "最近添加"} · ${shelf.origin.label}"
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The header appears only for shelves with a library; for an external shelf it also
            // shows the total, or — when the total is null.
            library?.let {
                TvButton(
                    onClick = {
                        val external = shelf.external
                        if (external != null) libraryState.value = external
                        else viewModel.selectLibrary(it)
                    },
                    content = {
                        Text(
                            shelf.external?.let {
                                "$shelfLabel · ${it.total ?: "—"}"
                            } ?: shelfLabel
                        )
                    },
                )
            }
            // A null title for library shelves keeps the label from showing both on the header
            // button and above the row.
            TvExternalRow(if (shelf.library != null) null else shelfLabel, shelf.items) {
                tvMultiEmbyContentDetail(
                    hds,
                    viewModel,
                    legacyModeState,
                    selectedState,
                    it,
                )
            }
        }
    }
}
