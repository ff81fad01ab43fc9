/*
 * Renders the race panel as one lazy-list item, reading the amount text from a MutableState the
 * caller owns and writing each edit back into it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.model.PortalUiState

internal class HorseRaceItem(
    private val horse: HorseSnapshot,
    private val raceAmount: MutableState<String>,
    private val onRaceAction: (String, Long) -> Unit,
    private val uiState: PortalUiState
) {
    @Composable
    fun LazyItemScope.Content() {
        HorseRacePanel(
            horse = horse,
            raceAmount = raceAmount.value,
            onRaceAmountChange = remember(raceAmount) { { raceAmount.value = it } },
            onRaceAction = onRaceAction,
            busy = uiState.busy
        )
    }
}
