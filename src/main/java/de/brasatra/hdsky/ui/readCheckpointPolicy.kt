/*
 * Reads a stored checkpoint policy as JSON once legacy data is migrated.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

import org.json.JSONObject

internal suspend fun TvHybridController.readCheckpointPolicy(
    owner: EmbySession,
    checkpointKey: String,
): JSONObject {
    // Migration for this owner and key runs before the read, never after.
    checks.migrateLegacy(owner, checkpointKey)
    return checks.read(checkpointKey)
}
