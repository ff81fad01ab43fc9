/*
 * Turns a coroutine context into a plain callback that throws once that context has been
 * cancelled.
 */
package de.brasatra.hdsky.data

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

private class LoadCancellationCheck(
    private val ctx: CoroutineContext,
) : () -> Unit {
    override fun invoke() {
        ctx.ensureActive()
    }
}
