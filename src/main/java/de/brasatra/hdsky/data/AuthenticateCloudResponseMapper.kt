/*
 * Turns an authentication HTTP response into an EmbySession. It fails on a non-success status, on
 * a missing body, or when the token or user Id is blank.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import okhttp3.Response

private class AuthenticateCloudResponseMapper(
    private val normalized: String,
    private val username: String,
) : (Response) -> EmbySession {
    override fun invoke(response: Response): EmbySession {
        if (!response.isSuccessful) throw EmbyApiException("备份认证失败 (${response.code})", response.code)
        return response.body?.charStream()?.use { TvHybridJson.read(it) }?.let { json ->
            val user = json.getJSONObject("User")
            val token = json.getString("AccessToken")
            val userId = user.optString("Id")
            // require throws IllegalArgumentException if either value is blank, so no session is
            // built with empty credentials.
            require(token.isNotBlank() && userId.isNotBlank())
            // If User has no Name, the username passed in is used.
            EmbySession(normalized, token, user.getString("Id"), user.optString("Name", username), "hdsky-android")
        } ?: throw IllegalStateException("Emby 响应为空")
    }
}
