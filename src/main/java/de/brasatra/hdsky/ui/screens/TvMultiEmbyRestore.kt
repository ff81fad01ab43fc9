/*
 * Launches the restore work in the given scope: a layout load and one feed-load coroutine for each
 * selected account, with all feed loads sharing one semaphore. It returns once everything is
 * launched, and the results arrive later through the shared state holders.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.TvExternalAccount
import de.brasatra.hdsky.data.TvExternalEmby
import de.brasatra.hdsky.data.TvExternalFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal class TvMultiEmbyRestore(
    private val restored: List<TvExternalAccount>,
    private val emby: TvExternalEmby,
    private val owner: Long,
    private val layoutDelegate: MutableState<Map<String, Boolean>>,
    private val refreshOriginDelegate: MutableState<String?>,
    private val feedsDelegate: MutableState<Map<String, TvExternalFeed>>,
    private val failedDelegate: MutableState<Set<String>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
    // Layout load runs concurrently with the feed fetches.
    if (restored.isNotEmpty()) {
        scope.launch { loadTvMultiEmbyLayout(emby, owner, layoutDelegate) }
    }
    // At most two feed fetches run at once. For example, with five accounts, three wait for a
    // permit.
    val slots = Semaphore(2)
    // With a single-server refresh pending, only that server's feed reloads.
    val refreshOrigin = refreshOriginDelegate
    // Keeps every account when no refresh origin is set. Otherwise it keeps only the matching id,
    // so an id that matches no account starts no loads.
    val accounts = restored.filter { !(refreshOrigin.value != null && it.origin.accountId != refreshOrigin.value) }
    for (account in accounts) {
        scope.launch(block = TvMultiEmbyFeedLoad(slots, emby, account, feedsDelegate, failedDelegate))
    }
}
}
