package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Records a position in milliseconds into the switch-position state.
 */
internal class SwitchPositionFunction(
    private val switchPositionMs: MutableState<Long>,
) : (Long) -> Unit {
    override fun invoke(position: Long) {
        updateSwitchPosition(switchPositionMs, position)
    }
}
