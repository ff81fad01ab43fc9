/*
 * Reusable function object that maps each browse node to its name.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMusicBrowseNode

private object BrowseNodeNameSelector :
    (EmbyMusicBrowseNode) -> CharSequence {
    override fun invoke(node: EmbyMusicBrowseNode): CharSequence = node.name
}
