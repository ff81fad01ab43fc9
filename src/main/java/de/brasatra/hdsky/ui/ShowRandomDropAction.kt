/*
 * Hands each ChatRandomDrop it receives directly to the view model's showRandomDrop.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatRandomDrop

internal class ShowRandomDropAction(private val model: PortalViewModel) : (ChatRandomDrop) -> Unit {
    override fun invoke(drop: ChatRandomDrop) {
        model.showRandomDrop(drop)
    }
}
