/*
 * Suspends in tap detection for this pointer input scope, so every detected tap asks the control
 * lock to show its unlock control.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectTapToUnlock(
    controlLock: PlayerControlLockState,
) {
    detectTapGestures(
        onTap = TapUnlockHandler(controlLock),
    )
}
