/*
 * Measures how fast a route answers by sending one authenticated Emby request to it on the IO
 * dispatcher. test builds the probe URL from the route and the session's user, adds the token and
 * authorization headers, and times execute(). A non-2xx reply throws EmbyApiException with the
 * server's Message field, or a fallback text that includes the status code. The default client
 * limits each call to 12 seconds and retries on connection failure.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySession
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class EmbyRouteTester(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build(),
) {
    suspend fun test(
        session: EmbySession,
        route: EmbyRoute,
    ): EmbyRouteTestResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(probeUrl(route.url, session.userId))
            .header("Accept", "application/json")
            .header("User-Agent", "HDSkyAndroid/0.1.0")
            .header("X-Emby-Authorization", authorizationHeader(session))
            .header("X-Emby-Token", session.accessToken)
            .get()
            .build()

        val start = System.nanoTime()
        // The timing ends when the response headers arrive, because the body of a successful
        // response is never read.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val message = runCatching {
                    // An empty or non-JSON body leaves the message null, so the status-code
                    // fallback is used.
                    JSONObject(response.body?.string().orEmpty()).optString("Message")
                }.getOrNull()?.takeIf { it.isNotBlank() } ?: "线路响应失败 (${response.code})"
                throw EmbyApiException(message, response.code)
            }
            val elapsedNanos = (System.nanoTime() - start).coerceAtLeast(1L)
            // Latency is never below 1 ms; a 400_000 ns reply divides to 0 and is raised to 1.
            EmbyRouteTestResult(latencyMs = (elapsedNanos / 1_000_000L).coerceAtLeast(1L))
        }
    }

    private fun probeUrl(routeUrl: String, userId: String): String = routeUrl.toHttpUrl()
        .newBuilder()
        .addPathSegments("Users/$userId/Views")
        .addQueryParameter("Limit", "1")
        .addQueryParameter("Fields", "Name")
        .build()
        .toString()

    private fun authorizationHeader(session: EmbySession): String =
        "MediaBrowser Client=\"HDSky\", Device=\"Android\", DeviceId=\"${session.deviceId}\", Version=\"0.1.0\", Token=\"${session.accessToken}\""
}
