/*
 * A Boolean callback that writes its argument into the shared rootMenuVisible Compose state.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState

class RootMenuVisibilitySetter(
    private val rootMenuVisible: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        rootMenuVisible.value = value
    }
}
