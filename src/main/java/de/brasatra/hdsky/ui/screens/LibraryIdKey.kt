/*
 * Supplies each library's id as its stable key for list items.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyLibrary

internal object LibraryIdKey : (EmbyLibrary) -> Any {
    override fun invoke(library: EmbyLibrary): Any {
        return library.id
    }
}
