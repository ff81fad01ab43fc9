/*
 * Library settings listener that ignores every list it receives.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyLibrarySetting

private object EmbyLibrarySettingsListener : (List<EmbyLibrarySetting>) -> Unit {
    override fun invoke(settings: List<EmbyLibrarySetting>) = Unit
}
