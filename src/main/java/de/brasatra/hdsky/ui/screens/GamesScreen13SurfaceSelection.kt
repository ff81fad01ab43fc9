/*
 * Selection callback that writes the picked GameSurface into shared Compose state, so composables
 * reading it recompose.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class GamesScreen13SurfaceSelection(
    private val surface: MutableState<GameSurface>
) : Function1<GameSurface, Unit> {

    override fun invoke(selected: GameSurface) {
        surface.value = selected
    }
}
