/*
 * Effect cleanup that reports chat polling as stopped by passing false on dispose.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.DisposableEffectResult

private class MiniAppChatPollingDisposable(private val onChatPollingChanged: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onChatPollingChanged(false)
    }
}
