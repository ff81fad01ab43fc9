/*
 * Callback that collapses the panel by setting the shared expanded state to false.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState

internal class ExpandedCollapseAction(
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
