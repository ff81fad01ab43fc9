/*
 * Unregisters a claim handler from the TV remote action when its effect is disposed.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import de.brasatra.hdsky.ui.tv.TvSilverDropRemoteAction

private class EmbySilverDropRemoteActionDisposable(
    private val remoteAction: TvSilverDropRemoteAction?,
    private val action: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check leaves a newer handler that another effect registered in place.
        if (remoteAction != null && remoteAction.claim === action) {
            remoteAction.claim = null
        }
    }
}
