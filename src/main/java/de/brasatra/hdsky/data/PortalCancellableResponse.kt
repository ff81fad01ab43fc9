/*
 * Runs an OkHttp call within a coroutine scope and closes the response once block returns or
 * throws. A watcher coroutine cancels the call if the caller's coroutine is cancelled while the
 * call is in progress.
 */
package de.brasatra.hdsky.data

import kotlin.io.use
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Response

internal suspend fun <T> Call.useCancellableResponse(
    block: (Response) -> T,
): T = coroutineScope {
    // Cancels the HTTP call as soon as the surrounding coroutine is cancelled.
    val cancellationWatcher = launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } catch (error: Throwable) {
            this@useCancellableResponse.cancel()
            throw error
        }
    }
    try {
        awaitPortalResponse().use(block)
    } finally {
        // awaitCancellation never returns on its own, so without this the watcher keeps the scope
        // alive and coroutineScope would never return.
        cancellationWatcher.cancel()
    }
}
