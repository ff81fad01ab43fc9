/*
 * Keeps one app-wide flag for whether the portal screen is in the foreground. The composable
 * registers a lifecycle observer that sets the flag on start and clears it on stop. It removes
 * that observer when it leaves composition or the lifecycle owner changes.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.flow.MutableStateFlow

object PortalForegroundStore {
    /**
     * Starts true, so collectors treat the app as foreground until the first ON_STOP arrives.
     */
    val active = MutableStateFlow(true)
}

/** Keeps [PortalForegroundStore.active] true while the hosting screen is started, false while stopped. */
@Composable
fun BindPortalForeground() {
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> PortalForegroundStore.active.value = true
                Lifecycle.Event.ON_STOP -> PortalForegroundStore.active.value = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
