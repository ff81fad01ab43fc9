/*
 * Callback that writes false to the shared navigationVisible state on every call, whatever its
 * current value.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState

private class HideNavigation(
    private val navigationVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        navigationVisible.value = false
    }
}
