package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf

/**
 * Factory for a primitive long Compose state starting at 0L. Each invoke gives an unshared state
 * object.
 */
private object GamesScreenTableRoundIdState : Function0<MutableLongState> {

    override fun invoke(): MutableLongState = mutableLongStateOf(0L)
}
