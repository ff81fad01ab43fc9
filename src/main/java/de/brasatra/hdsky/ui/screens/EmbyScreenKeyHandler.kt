package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Moves focus into the body on D-pad down; consumes the event only if the focus request succeeded.
private class EmbyScreenKeyHandler(
    private val boxScope: BoxScope,
    private val bodyFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up is not consumed. If requestFocus throws, for example when the requester is not
        // attached, this returns false and the event propagates.
        return event.type == KeyEventType.KeyDown &&
            event.key == Key.DirectionDown &&
            runCatching { bodyFocus.requestFocus() }.isSuccess
    }
}
