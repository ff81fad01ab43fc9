/*
 * Effect cleanup that calls watchVisible(false) on the view model when the disposable effect
 * leaves composition.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import de.brasatra.hdsky.ui.EmbyViewModel

internal class WatchVisibleOnDispose(private val viewModel: EmbyViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.watchVisible(false)
    }
}
