/*
 * Hands section building for an owner and JSON root to the repository.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbySession
import org.json.JSONObject

internal suspend fun TvHybridController.publishSections(owner: EmbySession, root: JSONObject): List<EmbyLibrarySection> =
    repository.sections(owner, root)
