/*
 * Pairs an Emby session with a flag for whether a password refresh was used.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession

data class EmbyCloudSessionResult(
    val session: EmbySession,
    val refreshedWithPassword: Boolean
)
