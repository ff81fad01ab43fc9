/*
 * Reports chat polling as stopped, passing false, when Compose disposes the enclosing effect.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.DisposableEffectResult

class ChatPollingDisposable(
    private val onChatPollingChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onChatPollingChanged(false)
    }
}
