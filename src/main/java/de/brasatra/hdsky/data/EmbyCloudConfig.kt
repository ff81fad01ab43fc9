package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySession

data class EmbyCloudConfig(
    val serverUrl: String,
    val username: String,
    val password: String = "",
    val accessToken: String = "",
    val userId: String = "",
    val userName: String = "",
    val routes: List<EmbyRoute> = emptyList(),
) {
    /**
     * Null unless the token and user id are non-blank and isAllowedEmbyServerUrl accepts
     * serverUrl.
     */
    fun tokenSession(): EmbySession? =
        takeIf { accessToken.isNotBlank() && userId.isNotBlank() && isAllowedEmbyServerUrl(serverUrl) }
            ?.let { EmbySession(serverUrl, accessToken, userId, userName, "hdsky-android") }

    /**
     * A blank value keeps the stored password.
     */
    fun withPassword(value: String): EmbyCloudConfig =
        if (value.isBlank()) this else copy(password = value)
}
