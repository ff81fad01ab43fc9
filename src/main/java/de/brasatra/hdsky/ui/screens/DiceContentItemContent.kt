/*
 * Draws one round row per lazy-list index by looking up that index in the captured list and
 * passing the record to DiceRecordRow.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.DiceRoundRecord

private class DiceContentItemContent(
    private val items: List<DiceRoundRecord>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the list's bounds, or the lookup throws.
        val round =
            items[
                index
            ]
        DiceRecordRow(round = round)
    }
}
