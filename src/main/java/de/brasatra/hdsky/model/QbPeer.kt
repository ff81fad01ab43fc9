/*
 * Immutable peer entry that requires id, ip and client, with the other fields defaulting to zero
 * or empty.
 */
package de.brasatra.hdsky.model

data class QbPeer(
    val id: String,
    val ip: String,
    val client: String,
    val progress: Float = 0f,
    val downloadSpeed: Long = 0,
    val uploadSpeed: Long = 0,
    val country: String = "",
    val flags: String = ""
)
