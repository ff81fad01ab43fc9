/*
 * Each call overwrites the shared draft state with the given text; the query changes only on
 * submit.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class TvExternalDraftUpdate(private val draft: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        draft.value = text
    }
}
