/*
 * Click callback that toggles one file's index in a shared Compose set of selected indexes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.QbFile

internal class QbFileTabToggleSelection(
    private val file: QbFile,
    private val selectedIndexes: MutableState<Set<Int>>
) : () -> Unit {
    override fun invoke() {
        // Builds a new set with plus or minus instead of changing the old one, so {1,3} with index
        // 3 becomes {1}, and {1} becomes {1,3}.
        selectedIndexes.value = if (
            file.index in selectedIndexes.value
        ) {
            selectedIndexes.value - file.index
        } else {
            selectedIndexes.value + file.index
        }
    }
}
