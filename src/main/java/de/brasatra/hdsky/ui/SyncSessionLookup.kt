/*
 * Reads the view model's current, possibly null session at call time.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class SyncSessionLookup(private val model: EmbyViewModel) : () -> EmbySession? {
    override fun invoke(): EmbySession? = model.session
}
