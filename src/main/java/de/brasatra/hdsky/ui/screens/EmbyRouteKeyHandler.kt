package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

import de.brasatra.hdsky.model.EmbyRoute

private class EmbyRouteKeyHandler(
    private val route: EmbyRoute,
    private val editing: MutableState<EmbyRoute?>,
) : (KeyEvent) -> Boolean {
    // The menu key opens the editor for this route and is consumed on both key down and key up.
    override fun invoke(event: KeyEvent): Boolean {
        // Every other key returns false, so it keeps propagating to other handlers.
        if (event.nativeKeyEvent.keyCode != android.view.KeyEvent.KEYCODE_MENU) return false
        // Only key down opens the editor, so one press sets it once; the matching key up is still
        // consumed.
        if (event.type == KeyEventType.KeyDown) editing.value = route
        return true
    }
}
