/*
 * Overwrites the whole tags string in state, unlike adding a single tag through merging.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class TagSetHandler(
    private val tagsDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(tags: String) {
        tagsDelegate.value = tags
    }
}
