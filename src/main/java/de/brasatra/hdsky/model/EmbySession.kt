/*
 * Holds the login data for a server; primaryServerUrl takes the serverUrl value unless it is
 * passed.
 */
package de.brasatra.hdsky.model

data class EmbySession(
    val serverUrl: String,
    val accessToken: String,
    val userId: String,
    val userName: String,
    val deviceId: String,
    val primaryServerUrl: String = serverUrl
)
