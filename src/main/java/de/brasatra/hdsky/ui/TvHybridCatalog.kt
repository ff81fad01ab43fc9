package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.TvHybridDetails
import de.brasatra.hdsky.data.TvHybridRepository
import de.brasatra.hdsky.model.EmbySession

/**
 * The TV catalogue's details of a series for a user. TvHybridController registers the repository of
 * the session that it loaded; a lookup for another user, or with nothing loaded, fails.
 */
internal object TvHybridCatalog {
    @Volatile
    private var loaded: Pair<EmbySession, TvHybridRepository>? = null

    fun register(session: EmbySession, repository: TvHybridRepository) {
        loaded = session to repository
    }

    suspend fun details(userId: String, seriesId: String): TvHybridDetails {
        val (session, repository) = loaded?.takeIf { it.first.userId == userId } ?: error("目录未加载")
        return checkNotNull(repository.details(session, seriesId)) { "目录未收录此作品" }
    }
}
