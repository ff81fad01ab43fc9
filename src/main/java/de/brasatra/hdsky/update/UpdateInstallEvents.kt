package de.brasatra.hdsky.update

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Install failures that the system installer reports after UpdateInstaller.install has returned.
 */
object UpdateInstallEvents {
    private val mutableErrors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val errors: SharedFlow<String> = mutableErrors.asSharedFlow()

    fun reportError(message: String) {
        mutableErrors.tryEmit(message)
    }
}
