package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.parseGame

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PortalApi.game(kind: GameKind): GameSnapshot {
    // Throws IllegalArgumentException for a kind without a backend path, before any request.
    val path = requireNotNull(kind.backendPath)
    val root = requestObject("GET", "api/portal/games/$path")
    return withContext(Dispatchers.Default) { parseGame(root, kind) }
}
