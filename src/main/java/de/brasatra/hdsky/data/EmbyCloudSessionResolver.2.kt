package de.brasatra.hdsky.data

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Returns the first non-null verify result; at most three routes run at once, each limited to 12
 * seconds.
 */
internal suspend fun <T> firstVerifiedCloudRoute(
    routes: List<String>,
    verify: suspend (String) -> T?
): T? = coroutineScope {
    if (routes.isEmpty()) return@coroutineScope null
    val permits = Semaphore(3)

    // One slot per route, so no send suspends.
    val results = Channel<Result<T?>>(capacity = routes.size)
    val jobs = routes.map { url ->
        launch {
            val result = try {
                permits.withPermit {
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
        // True for an empty list, so all-null results return null.
        val onlyAuthFailures = errors.all { it is EmbyApiException && it.statusCode in setOf(401, 403) }
        if (onlyAuthFailures) null else throw IOException("备份线路暂时无法连接，请稍后重试；云端配置已保留")
    } finally {
        // Stops routes still pending after an early return.
        jobs.forEach(Job::cancel)
        results.cancel()
    }
}
