/*
 * Module-internal suspending wrapper returning readAvatarBytes' result for the stored path
 * unchanged.
 */
package de.brasatra.hdsky.ui

internal suspend fun readStoredAvatar(storedPath: String): ByteArray =
    readAvatarBytes(storedPath)
