/*
 * Maps a list index to the content type that the given function returns for the season at that
 * index.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbySeason

class SeasonTabsItemsContentType(
    private val contentType: (EmbySeason) -> Any?,
    private val items: List<EmbySeason>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
