/*
 * Runs health checks for a set of Emby routes and reports a per-route status map through onUpdate
 * as results arrive. Each call to test replaces any earlier run: it cancels the previous job,
 * publishes every route as TESTING, then launches one child coroutine per route in the given
 * scope. Each child asks the tester, turns the outcome into ONLINE with latency or OFFLINE with a
 * message, and publishes a fresh copy of the accumulated map.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyApiException
import de.brasatra.hdsky.data.EmbyRouteTester
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbyRouteHealth
import de.brasatra.hdsky.model.EmbyRouteTestStatus
import de.brasatra.hdsky.model.EmbySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EmbyRouteTestCoordinator(
    private val scope: CoroutineScope,
    private val tester: EmbyRouteTester,
    private val onUpdate: (Map<String, EmbyRouteHealth>) -> Unit
) {
    /**
     * Holds the run started by the latest test call so the next call can cancel it.
     */
    private var testJob: Job? = null

    fun test(session: EmbySession?, routes: List<EmbyRoute>) {
        testJob?.cancel()
        // A null session or an empty route list clears all statuses instead of leaving the old map
        // visible.
        if (session == null || routes.isEmpty()) {
            onUpdate(emptyMap())
            return
        }

        // Copied so the launched work iterates a fixed list even if the caller's list changes
        // later.
        val snapshot = routes.toList()
        // Duplicate route ids collapse to one key, so whichever of their tests finishes last
        // decides that entry.
        val statuses = snapshot.associate { route ->
            route.id to EmbyRouteHealth(EmbyRouteTestStatus.TESTING)
        }
        onUpdate(statuses)

        testJob = scope.launch {
            val nextStatuses = statuses.toMutableMap()
            // Each route is tested in its own child coroutine and reports as soon as it finishes.
            snapshot.forEach { route ->
                launch {
                    val health = testRoute(session, route)
                    nextStatuses[route.id] = health
                    onUpdate(nextStatuses.toMap())
                }
            }
        }
    }

    private suspend fun testRoute(session: EmbySession, route: EmbyRoute): EmbyRouteHealth {
        return try {
            val result = tester.test(session, route)
            EmbyRouteHealth(
                status = EmbyRouteTestStatus.ONLINE,
                latencyMs = result.latencyMs
            )
        } catch (exception: CancellationException) {
            // Rethrown so a cancelled run ends without marking its routes OFFLINE or publishing.
            throw exception
        } catch (exception: Throwable) {
            EmbyRouteHealth(
                status = EmbyRouteTestStatus.OFFLINE,
                errorMessage = routeErrorMessage(exception)
            )
        }
    }

    /**
     * Maps 401 and 403 to one message, 404 to another, any other HTTP code such as 500 to a
     * message carrying that code, and any non-API failure to a network message.
     */
    private fun routeErrorMessage(exception: Throwable): String = when (exception) {
        is EmbyApiException -> when (exception.statusCode) {
            401, 403 -> "鉴权失败"
            404 -> "接口不可用"
            else -> "请求失败 (${exception.statusCode})"
        }
        else -> "网络不可达"
    }
}
