package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySession
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class EmbyCloudSessionResolver(private val api: EmbyApi) {
    suspend fun resolve(config: EmbyCloudConfig): EmbyCloudSessionResult? {
        // The configured server URL comes first, so it is tried before backup routes. Unparseable
        // URLs are dropped, and duplicates are removed after normalizing.
        val candidates = (listOf(config.serverUrl) + config.routes.map(EmbyRoute::url))
            .mapNotNull { url -> runCatching { normalizeRouteUrl(url) }.getOrNull() }
            .distinct()
            .take(100)
        require(candidates.isNotEmpty()) { "备份中没有合规线路" }
        if (config.accessToken.isNotBlank() && config.userId.isNotBlank()) {
            firstVerifiedCloudRoute(candidates) { candidate ->
                verify(
                    EmbySession(
                        serverUrl = candidate,
                        accessToken = config.accessToken,
                        userId = config.userId,
                        userName = config.userName,
                        deviceId = "hdsky-android"
                    )
                )
            }?.let { return EmbyCloudSessionResult(it, refreshedWithPassword = false) }
        }
        if (config.password.isBlank()) return null
        // Fall back to a password login, tried on the first three routes only.
        return firstVerifiedCloudRoute(candidates.take(3)) { candidate ->
            verify(api.authenticateCloud(candidate, config.username, config.password))
        }?.let { EmbyCloudSessionResult(it, refreshedWithPassword = true) }
    }

    private suspend fun verify(session: EmbySession): EmbySession = coroutineScope {
        // All three requests start at once; inside coroutineScope, a failure in any of them
        // cancels the others and is thrown from verify.
        val userRequest = async { api.hybridRaw(session, "Users/${session.userId}") }
        val serverRequest = async { api.hybridRaw(session, "System/Info/Public") }
        val viewsRequest = async { api.hybridRaw(session, "Users/${session.userId}/Views") }
        val server = serverRequest.await()
        require(server.optString("Id").isNotBlank()) { "服务标识缺失" }
        val user = userRequest.await()
        // A token that answers for another user is rejected, just like a disabled account.
        if (
            user.optString("Id") != session.userId ||
            user.optJSONObject("Policy")?.optBoolean("IsDisabled") == true
        ) {
            throw EmbyApiException("Emby 账号不可用", 403)
        }
        val views = viewsRequest.await()
        require(views.has("Items")) { "媒体库列表无效" }
        // If the server returns a blank name, the stored userName is kept.
        session.copy(userName = user.optString("Name").ifBlank { session.userName })
    }
}
