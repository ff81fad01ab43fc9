/*
 * Keeps a player-controls lock flag and an unlock-control visibility flag in Compose state, and
 * resets both whenever key changes. A launched effect shows the unlock control while locked and
 * hides it five seconds after the latest lock or show request.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

@Composable
fun rememberPlayerControlLock(key: Any = Unit): PlayerControlLockState {
    val locked = remember(key) { mutableStateOf(false) }
    val unlockControlVisible = remember(key) { mutableStateOf(false) }
    // Each lock or show request increments this counter, so the effect restarts and the
    // five-second countdown begins again.
    val visibilityKey = remember(key) { mutableStateOf(0) }

    // While locked, show the unlock control and hide it again after five seconds.
    LaunchedEffect(locked.value, visibilityKey.value) {
        if (!locked.value) {
            unlockControlVisible.value = false
            return@LaunchedEffect
        }

        unlockControlVisible.value = true
        delay(5_000)
        unlockControlVisible.value = false
    }

    return PlayerControlLockState(
        locked = locked.value,
        unlockControlVisible = unlockControlVisible.value,
        toggle = {
            locked.value = !locked.value
            unlockControlVisible.value = locked.value
            if (locked.value) visibilityKey.value += 1
        },
        unlock = {
            locked.value = false
            unlockControlVisible.value = false
        },
        showUnlockControl = {
            if (!locked.value) return@PlayerControlLockState
            unlockControlVisible.value = true
            visibilityKey.value += 1
        },
    )
}
