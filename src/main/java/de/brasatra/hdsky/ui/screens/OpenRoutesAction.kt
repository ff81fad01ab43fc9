/*
 * Opens the routes panel by setting the shared flag to true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class OpenRoutesAction(
    private val routesOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        routesOpen.value = true
    }
}
