/*
 * Merges the current tags string with one new tag through mergeTag and stores the result back in
 * shared state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class TagAddHandler(private val tagsDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(tag: String) {
        tagsDelegate.value = mergeTag(tagsDelegate.value, tag)
    }
}
