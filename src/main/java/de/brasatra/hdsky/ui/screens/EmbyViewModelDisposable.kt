/*
 * Effect cleanup that, when Compose disposes it, reports the screen hidden by calling
 * watchVisible(false).
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import de.brasatra.hdsky.ui.EmbyViewModel

class EmbyViewModelDisposable(private val viewModel: EmbyViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.watchVisible(value = false)
    }
}
