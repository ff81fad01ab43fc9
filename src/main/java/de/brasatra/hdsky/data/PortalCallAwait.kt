/*
 * Turns an OkHttp Call into a suspending call by enqueuing it and resuming the coroutine from its
 * callback.
 */
package de.brasatra.hdsky.data

import java.io.IOException

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

suspend fun Call.awaitPortalResponse(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, error: IOException) {
            if (continuation.isActive) continuation.resumeWithException(error)
        }

        override fun onResponse(call: Call, response: Response) {
            // If the coroutine is already cancelled, the response is closed instead of delivered.
            continuation.resume(response) { response.close() }
        }
    })
}
