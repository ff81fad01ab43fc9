/*
 * Builds a deferred state change that marks any existing directory install as not requiring
 * install.
 */
package de.brasatra.hdsky.ui

import kotlinx.coroutines.flow.update

/**
 * Nothing changes until the lambda runs; a null directoryInstall stays null.
 */
internal fun TvHybridController.clearDirectoryInstallFlag(): () -> Unit = {
    state.update { current ->
        current.copy(
            directoryInstall = current.directoryInstall?.copy(requiresInstall = false),
        )
    }
}
