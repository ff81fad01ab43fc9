/*
 * Turns a lazy-list index into an item key by applying the given key function to the record at
 * that index.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DiceRoundRecord

private class DiceContentItemsKey(
    private val key: (DiceRoundRecord) -> Any?,
    private val items: List<DiceRoundRecord>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(
            items[
                i
            ]
        )
    }
}
