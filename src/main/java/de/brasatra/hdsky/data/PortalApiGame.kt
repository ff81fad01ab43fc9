package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.parseGame

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PortalApi.game(kind: GameKind): GameSnapshot {
    // Throws IllegalArgumentException for a kind without a backend path, before any request.
    val path = requireNotNull(kind.backendPath)
    val root = requestObject("GET", "api/portal/games/$path")
    return withContext(Dispatchers.Default) { parseGame(root, kind) }
}

/** The kind's path segment on the portal (as in /api/portal/zhajinhua); the horse is no table game and has none. */
internal val GameKind.backendPath: String?
    get() = if (this == GameKind.HORSE) null else name.lowercase(Locale.ROOT)
