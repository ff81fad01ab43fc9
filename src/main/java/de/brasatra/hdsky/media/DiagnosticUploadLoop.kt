package de.brasatra.hdsky.media

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A single self-draining upload coroutine.
 *
 * Once stable, it sleeps on a conflated repeat-poke signal, so steady state is O(1) jobs.
 */
internal class DiagnosticUploadLoop(
  private val scope: CoroutineScope,
  private val ready: () -> Boolean,
  private val send: suspend () -> Unit,
) {
  private val signal = Channel<Unit>(Channel.CONFLATED)
  private var job: Job? = null

  @Synchronized
  fun poke() {
    // The conflated channel folds repeated pokes into one early wake-up of the running loop.
    if (job?.isActive == true) {
      signal.trySend(Unit)
    } else {
      job =
        scope.launch {
          var failures = 0
          while (isActive) {
            if (ready()) {
              try {
                send()
                failures = 0
              } catch (cause: CancellationException) {
                // Rethrown so that cancelling the scope ends the loop instead of counting as a
                // failure.
                throw cause
              } catch (_: Exception) {
                // Back off exponentially before the next attempt.
                failures = (failures + 1).coerceAtMost(6)
              }
            }

            // With 0 failures the wait is 1 min, with 3 it is 8 min, and with 6 it would be 64 min
            // but is capped at 60.
            val delayMillis = (60_000L shl failures).coerceAtMost(60 * 60_000L)
            withTimeoutOrNull(delayMillis) { signal.receive() }
          }
        }
    }
  }
}
