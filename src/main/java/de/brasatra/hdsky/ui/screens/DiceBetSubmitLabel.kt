/*
 * Chooses the submit button's label from the state, showing a progress text while state.betting is
 * true and the submit text otherwise, both at 11sp.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.DiceForumUiState
import de.brasatra.hdsky.ui.HDSkyBackground

@Composable
private fun RowScope.DiceBetSubmitLabel(state: DiceForumUiState) {
    Text(
        when {
            state.betting -> "下注中…"
            else -> "提交下注"
        },
        color = HDSkyBackground,
        fontSize = 11.sp
    )
}
