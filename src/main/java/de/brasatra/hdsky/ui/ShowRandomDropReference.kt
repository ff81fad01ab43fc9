/*
 * Function object that hands each ChatRandomDrop to the model's showRandomDrop.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatRandomDrop

internal class ShowRandomDropReference(private val model: PortalViewModel) : (ChatRandomDrop) -> Unit {
    override fun invoke(drop: ChatRandomDrop) = model.showRandomDrop(drop)
}
