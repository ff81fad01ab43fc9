/*
 * Turns a lazy-list index into a content type by applying the given contentType function to the
 * record at that index.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DiceRoundRecord

private class DiceContentItemsContentType(
    private val contentType: (DiceRoundRecord) -> Any?,
    private val items: List<DiceRoundRecord>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(
            items[
                i
            ]
        )
    }
}
