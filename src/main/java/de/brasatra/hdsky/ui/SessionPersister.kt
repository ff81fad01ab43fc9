/*
 * Hands a session to the view model's persistence routine, so callers persist without a model
 * reference.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal class SessionPersister(private val model: EmbyViewModel) : (EmbySession) -> Unit {
    override fun invoke(session: EmbySession) {
        model.persistSession(session)
    }
}
