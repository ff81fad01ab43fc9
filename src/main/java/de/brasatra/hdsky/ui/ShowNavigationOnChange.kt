/*
 * Callback that makes navigation visible when passed true and leaves the shared state untouched
 * when passed false, so it never hides navigation.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState

private class ShowNavigationOnChange(
    private val navigationVisible: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        if (focused) {
            navigationVisible.value = true
        }
    }
}
