/*
 * Refreshes every server concurrently and pairs each with its outcome; a failure is captured as a
 * Result instead of cancelling the others.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.DownloaderServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.refreshAllServers(
    servers: List<DownloaderServer>,
    model: DownloaderViewModel,
) = servers.map { server ->
    async {
        val result = runCatching { model.api.refresh(server) }
        server to result
    }
}.awaitAll()
