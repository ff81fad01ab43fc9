/*
 * PUTs the automaticSignup flag to a game's settings endpoint with CSRF and parses the reply into
 * a snapshot on Dispatchers.Default.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.parseGame

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun PortalApi.setGameAutoSignup(kind: GameKind, enabled: Boolean): GameSnapshot {
    // Fails with IllegalArgumentException for HORSE.
    val path = requireNotNull(kind.backendPath)
    val root = requestObject("PUT", "api/portal/games/$path/settings", JSONObject().put("automaticSignup", enabled), csrf = true)
    return withContext(Dispatchers.Default) { parseGame(root, kind) }
}
