/*
 * Finds a working Emby session for a cloud backup by probing its candidate route URLs
 * concurrently. `resolve` first tries the stored token on every route, then falls back to a
 * password login on the first three. `verify` checks each session with three parallel requests.
 * `firstVerifiedCloudRoute` races these checks and returns the first non-null result.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySession
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout

class EmbyCloudSessionResolver(private val api: EmbyApi) {
    suspend fun resolve(config: EmbyCloudConfig): EmbyCloudSessionResult? {
        // The server URL comes first, then the routes. URLs whose normalization throws are
        // dropped, and duplicates are removed after normalizing, so two spellings of one URL
        // collapse into one.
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
        // The password fallback is reached only when the token probe returned null, meaning every
        // failure was 401/403 or there were no errors at all. A connection failure throws out of
        // the token probe instead.
        if (config.password.isBlank()) return null
        // Fall back to a password login, tried on the first three routes only.
        return firstVerifiedCloudRoute(candidates.take(3)) { candidate ->
            verify(api.authenticateCloud(candidate, config.username, config.password))
        }?.let { EmbyCloudSessionResult(it, refreshedWithPassword = true) }
    }

    /**
     * Fails by throwing unless the server reports an Id, the user Id matches and the account is
     * not disabled, and the views response has Items. Otherwise it returns the session with the
     * server's user name, or the stored name if that is blank.
     */
    private suspend fun verify(session: EmbySession): EmbySession = coroutineScope {
        val userRequest = async { api.hybridRaw(session, "Users/${session.userId}") }
        val serverRequest = async { api.hybridRaw(session, "System/Info/Public") }
        val viewsRequest = async { api.hybridRaw(session, "Users/${session.userId}/Views") }
        // If an await throws, coroutineScope cancels the other two requests.
        val server = serverRequest.await()
        require(server.optString("Id").isNotBlank()) { "服务标识缺失" }
        val user = userRequest.await()
        if (
            user.optString("Id") != session.userId ||
            user.optJSONObject("Policy")?.optBoolean("IsDisabled") == true
        ) {
            // Status 403 makes `firstVerifiedCloudRoute` treat this as an authentication failure
            // rather than a connection failure.
            throw EmbyApiException("Emby 账号不可用", 403)
        }
        val views = viewsRequest.await()
        require(views.has("Items")) { "媒体库列表无效" }
        session.copy(userName = user.optString("Name").ifBlank { session.userName })
    }
}

internal suspend fun <T> firstVerifiedCloudRoute(
    routes: List<String>,
    verify: suspend (String) -> T?
): T? = coroutineScope {
    if (routes.isEmpty()) return@coroutineScope null
    // At most three verifications run at once.
    val permits = Semaphore(3)

    // The capacity equals the route count, so every send completes without suspending, even after
    // the receiver stops reading.
    val results = Channel<Result<T?>>(capacity = routes.size)
    val jobs = routes.map { url ->
        launch {
            val result = try {
                permits.withPermit {
                    // The 12-second limit starts only once a permit is held.
                    Result.success(withTimeout(12_000) { verify(url) })
                }
            } catch (timeout: TimeoutCancellationException) {
                Result.failure(IOException("线路验证超时"))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                Result.failure(error)
            }
            results.send(result)
        }
    }

    val errors = mutableListOf<Throwable>()
    return@coroutineScope try {
        repeat(routes.size) {
            val result = results.receive()
            val value = result.getOrNull()
            // 不再等待剩余线路结果
            if (value != null) return@coroutineScope value
            result.exceptionOrNull()?.let(errors::add)
        }
        // `all` is true on an empty list, so if every route returned null without error, the
        // result is null. For example, one 401 plus one timeout throws.
        val onlyAuthFailures = errors.all { it is EmbyApiException && it.statusCode in setOf(401, 403) }
        if (onlyAuthFailures) null else throw IOException("备份线路暂时无法连接，请稍后重试；云端配置已保留")
    } finally {
        // An early return leaves jobs running, and cancelling them stops coroutineScope from
        // waiting for them.
        jobs.forEach(Job::cancel)
        results.cancel()
    }
}
