/*
 * Session callback that accepts any session and does nothing with it.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession

internal object EmptySessionCallback : (EmbySession) -> Unit {
    override fun invoke(session: EmbySession) = Unit
}
