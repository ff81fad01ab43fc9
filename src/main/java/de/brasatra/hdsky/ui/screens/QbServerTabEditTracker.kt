/*
 * Callback that stores its tracker in the shared editTracker state and overwrites any tracker set
 * there before.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.QbTracker

private class QbServerTabEditTracker(
    private val tracker: QbTracker,
    private val editTracker: MutableState<QbTracker?>
) : () -> Unit {
    override fun invoke() {
        editTracker.value = tracker
    }
}
