/*
 * Maps each EmbyPerson to its id, returned as Any?.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyPerson

internal object PersonIdSelector: (EmbyPerson) -> Any? {
    override fun invoke(actor: EmbyPerson): Any? {
        return actor.id
    }
}
