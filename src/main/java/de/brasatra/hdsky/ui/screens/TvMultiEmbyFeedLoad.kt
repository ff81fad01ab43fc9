/*
 * Fetches one account's feed while holding a permit from a semaphore that all the accounts share.
 * On success it stores the feed under the account id and clears any failure mark for that id. On
 * error it adds the id to the failed set.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.TvExternalAccount
import de.brasatra.hdsky.data.TvExternalEmby
import de.brasatra.hdsky.data.TvExternalFeed
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore

// Per-account feed fetch, bounded by the shared semaphore.
internal class TvMultiEmbyFeedLoad(
    private val slots: Semaphore,
    private val emby: TvExternalEmby,
    private val account: TvExternalAccount,
    private val feedsDelegate: MutableState<Map<String, TvExternalFeed>>,
    private val failedDelegate: MutableState<Set<String>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
    // acquire sits outside the try, so a wait that is cancelled never releases a permit it did not
    // get.
    slots.acquire()
    try {
        val feed = emby.feed(account)
        val feeds = feedsDelegate
        // The map is replaced rather than mutated, so the state holder sees a new value, and an
        // earlier entry for the same id is overwritten.
        feeds.value = feeds.value + (account.origin.accountId to feed)
        val failed = failedDelegate
        failed.value = failed.value - account.origin.accountId
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being recorded as a failed
        // account.
        throw ce
    } catch (e: Exception) {
        // Mark this account as failed; the other accounts keep loading.
        val failed = failedDelegate
        failed.value = failed.value + account.origin.accountId
    } finally {
        slots.release()
    }
    }
}
