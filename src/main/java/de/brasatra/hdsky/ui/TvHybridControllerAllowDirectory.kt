/*
 * Callback that allows directory downloads, requests a retry and marks any existing directory
 * install as pending with all allowed.
 */
package de.brasatra.hdsky.ui

import kotlinx.coroutines.flow.update

internal class TvHybridControllerAllowDirectory(
    private val controller: TvHybridController
) : () -> Unit {
    override fun invoke() {
        controller.directoryAllowed = true
        controller.retryDirectory = true
        controller.state.update {
            it.copy(
                directoryInstall = it.directoryInstall?.copy(
                    pendingAllAllowed = true,
                    message = "等待空闲后下载"
                )
            )
        }
    }
}
