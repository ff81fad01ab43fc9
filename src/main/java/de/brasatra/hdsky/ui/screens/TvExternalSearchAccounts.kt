/*
 * Runs one search per account concurrently and concatenates all hits in account order. A semaphore
 * limits running requests to two. Each hit is tagged with its account's origin.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.TvEmbyWork
import de.brasatra.hdsky.data.TvExternalAccount
import de.brasatra.hdsky.data.TvExternalEmby
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/** Sucht in allen Fremd-Accounts parallel (höchstens zwei gleichzeitig)
 *  und liefert alle Treffer zusammen; fehlgeschlagene Accounts liefern
 *  stillschweigend nichts. */
internal suspend fun CoroutineScope.searchExternalAccounts(
    accounts: List<TvExternalAccount>,
    backend: TvExternalEmby,
    query: MutableState<String>,
): List<TvEmbyWork> {
    // With five accounts, two requests run while the rest wait for a free permit.
    val sem = Semaphore(2)
    return accounts.map { account ->
        async {
            // Every coroutine starts at once, but each one waits here until a permit frees.
            sem.acquire()
            try {
                // 24 Treffer je Account.
                val (items) = backend.page(account, null, 0, 24, query.value)
                items.map { TvEmbyWork(account.origin, it) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope stops the search instead
                // of returning empty hits.
                throw e
            } catch (e: Exception) {
                emptyList()
            } finally {
                // The permit is released in finally, so failures and cancellations never leave a
                // permit held.
                sem.release()
            }
        }
    }.awaitAll().flatten()
}
