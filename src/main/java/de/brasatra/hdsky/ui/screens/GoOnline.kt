/*
 * Turns the given online flag on by setting it true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private fun goOnline(online: MutableState<Boolean>) {
    online.value = true
}
