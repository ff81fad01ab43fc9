/*
 * Callback that stores its tracker in the shared deleteTracker state and replaces any tracker held
 * there before.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.QbTracker

private class QbServerTabDeleteTracker(
    private val tracker: QbTracker,
    private val deleteTracker: MutableState<QbTracker?>
) : () -> Unit {
    override fun invoke() {
        deleteTracker.value = tracker
    }
}
