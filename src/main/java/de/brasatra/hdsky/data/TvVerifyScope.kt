package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Fetches the user, public system info and user views in parallel and combines them into a hybrid scope. */
suspend fun tvVerifyScope(api: EmbyApi, session: EmbySession): TvHybridScope? = coroutineScope {
    // All three requests start before any await, so they run concurrently; if one fails,
    // coroutineScope cancels the others and rethrows.
    val userRequest = async { api.hybridRaw(session, "Users/${session.userId}") }
    val serverRequest = async { api.hybridRaw(session, "System/Info/Public") }
    val viewsRequest = async { api.hybridRaw(session, "Users/${session.userId}/Views") }
    val user = userRequest.await()
    val server = serverRequest.await()
    val views = viewsRequest.await()
    tvHybridScope(user, server, views, session.userId)
}
