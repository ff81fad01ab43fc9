package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

// Picks all sources (the empty key, as the ledger's reset does) and closes the selection.
internal class SourceSelectClick(
    private val source: MutableState<String>,
    private val selectSource: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        source.value = ""
        selectSource.value = false
    }
}
