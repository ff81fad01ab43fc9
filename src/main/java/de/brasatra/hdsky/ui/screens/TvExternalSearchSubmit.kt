/*
 * Commits the draft as the active query with surrounding whitespace trimmed, so "  foo " becomes
 * "foo".
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class TvExternalSearchSubmit(
    private val draft: MutableState<String>,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        query.value = draft.value.trim()
    }
}
