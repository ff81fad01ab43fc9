/*
 * Posts a game action to the portal with a CSRF token and parses the reply into a snapshot on
 * Dispatchers.Default.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.parseGame

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun PortalApi.gameAction(
    kind: GameKind,
    action: String,
    index: Int? = null,
): GameSnapshot {
    // Throws IllegalArgumentException for HORSE, which has no backend path.
    val gamePath = requireNotNull(kind.backendPath)
    val body = JSONObject().put("action", action)
    // The index key is sent only when a value is given.
    if (index != null) {
        body.put("index", index)
    }
    val root = requestObject("POST", "api/portal/games/$gamePath", body, csrf = true)
    return withContext(Dispatchers.Default) { parseGame(root, kind) }
}
