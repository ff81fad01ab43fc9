/*
 * Sends authenticated JSON requests to the media server named by the session using OkHttp, and
 * returns the parsed response object. Callers build the URL with endpoint, can extend it with
 * addQuery, then pass it with the session to request. request runs the call synchronously on the
 * calling thread.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class EmbyMusicHttpClient {
    private val client = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .build()

    fun request(
        url: String,
        session: EmbySession,
        method: String = "GET",
        body: JSONObject? = null,
    ): JSONObject {
        // The body is only used for non-GET methods; when none is given, an empty JSON body is
        // sent, since OkHttp requires a body for methods such as POST.
        val payload = body?.toString()?.toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "HDSkyAndroid/0.1.0")
            .header("X-Emby-Authorization", authorizationHeader(session))
            .header("X-Emby-Token", session.accessToken)
            .method(method, if (method == "GET") null else payload ?: "".toRequestBody(JSON_MEDIA_TYPE))
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // An empty or non-JSON response body becomes an empty object instead of throwing, so a
            // successful call may return {} and callers should read fields with opt-style getters.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) {
                throw EmbyApiException(
                    json.optString("Message", "${response.code})"),
                    response.code,
                )
            }
            return json
        }
    }

    fun addQuery(url: String, params: Map<String, String>): String {
        val builder = url.toHttpUrl().newBuilder()
        params.filterValues { it.isNotBlank() }.forEach { (name, value) ->
            builder.addQueryParameter(name, value)
        }
        return builder.build().toString()
    }
    /**
     * Joins the two parts with exactly one slash: server "srv/" and path "/Items" give
     * "srv/Items".
     */
    fun endpoint(session: EmbySession, path: String): String =
        session.serverUrl.trimEnd('/') + "/" + path.trimStart('/')

    private fun authorizationHeader(session: EmbySession): String =
        "MediaBrowser Client=\"HDSky\", Device=\"Android\", DeviceId=\"${session.deviceId}\", Version=\"0.1.0\", Token=\"${session.accessToken}\""

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
