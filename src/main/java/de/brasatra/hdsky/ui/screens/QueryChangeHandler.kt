/*
 * Text-change callback that writes each new string into the shared query state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

/** Updates the query. */
private class QueryChangeHandler(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        query.value = text
    }
}
