/*
 * Maps a list index to the key that the given function returns for the season at that index.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbySeason

class SeasonTabsItemsKey(
    private val key: (EmbySeason) -> Any,
    private val items: List<EmbySeason>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
