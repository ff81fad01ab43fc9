package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Factory that builds a new GameSurface state on each invoke, so state made from it begins on
 * DETAIL.
 */
private object GamesScreenSurfaceState : Function0<MutableState<GameSurface>> {

    override fun invoke(): MutableState<GameSurface> = mutableStateOf(GameSurface.DETAIL)
}
