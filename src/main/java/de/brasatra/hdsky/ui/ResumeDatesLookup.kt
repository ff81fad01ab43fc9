package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

/**
 * Null if there is no session, the owner uid is zero or negative, or the uids differ.
 */
internal class ResumeDatesLookup(private val model: EmbyViewModel) : () -> Pair<Long, EmbySession>? {
    override fun invoke(): Pair<Long, EmbySession>? {
        val ownerUid = model.librarySettingsStore.ownerUid
        // The session is only usable when it belongs to the configured owner.
        val session = model.session?.takeIf { ownerUid > 0L && ownerUid == model.sessionStore.ownerUid() }
        return session?.let { ownerUid to it }
    }
}
