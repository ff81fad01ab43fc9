/*
 * Retries a fetch-then-apply write while isConflict accepts the failure, rethrowing cancellation
 * at once.
 */
package de.brasatra.hdsky.ui

import java.util.concurrent.CancellationException

internal suspend fun <T> retryLibraryWrite(
    fetch: suspend () -> T,
    isConflict: (Throwable) -> Boolean,
    apply: suspend (T) -> Unit
) {
    repeat(4) {
        try {
            apply(fetch())
            return
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The attempt index runs 0 to 3, so the fourth conflict is rethrown.
            if (!isConflict(e) || it == 3) throw e
        }
    }
}
