/*
 * Wraps adding a route as a no-argument callable: invoking it moves focus away, passes the typed
 * name and URL to onAdd, then clears both fields.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class AddRouteAction(
    private val rowScope: RowScope,
    private val onAdd: (name: String, baseUrl: String) -> Unit,
    private val closeFocus: FocusRequester,
    private val nameState: MutableState<String>,
    private val urlState: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        addRoute()
    }

    private fun addRoute() {
        // Moving focus may fail if the target isn't attached yet; that is ignored.
        runCatching { closeFocus.requestFocus() }
        onAdd(nameState.value, urlState.value)
        // The fields are cleared only after onAdd, so the callback gets the typed text rather than
        // empty strings.
        nameState.value = ""
        urlState.value = ""
    }
}
