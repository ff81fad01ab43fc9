/*
 * Builds a TvHybridScope for the session from three server responses: the user, the public system
 * info and the user's views.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class VerifiedScopeLoader(
    private val session: EmbySession,
    private val repository: TvHybridRepository,
) {
    suspend operator fun invoke(scope: CoroutineScope): TvHybridScope? {
        // The three requests start concurrently in the caller's scope, and awaiting them rethrows
        // any request's failure.
        val user = scope.async { repository.api.hybridRaw(session, "Users/${session.userId}") }
        val info = scope.async { repository.api.hybridRaw(session, "System/Info/Public") }
        val views = scope.async { repository.api.hybridRaw(session, "Users/${session.userId}/Views") }
        return tvHybridScope(user.await(), info.await(), views.await(), session.userId)
    }
}
