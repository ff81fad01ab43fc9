/*
 * Applies a user's resume-row removals and favorite or played toggles against the Emby server and
 * reflects the confirmed results in the shared UI state. Each toggle is first written to a
 * per-session intent store and only then sent to the server; it is removed from the store only
 * after every server call succeeds, so a failed toggle stays behind as a pending action. Toggles
 * run one at a time under a mutex, and each ends by republishing the store's contents as
 * retry/undo entries. Every asynchronous step checks that the captured session is still current
 * before touching state or showing an error, so results from a previous login are dropped.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.TvPersonalIntentStore
import de.brasatra.hdsky.data.rawMediaVersions
import de.brasatra.hdsky.data.sameMediaWork
import de.brasatra.hdsky.data.withDirectoryPresentation
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.TvPendingPersonalAction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * State changes go through updateState as transform functions, and user-facing failures go through
 * showError.
 */
internal class EmbyMediaActions(
    context: Context,
    private val api: EmbyApi,
    private val scope: CoroutineScope,
    private val sessionProvider: () -> EmbySession?,
    private val updateState: (((EmbyUiState) -> EmbyUiState) -> Unit),
    private val showError: (String) -> Unit
) {
    private val store = TvPersonalIntentStore(context.applicationContext)
    /**
     * Mutex is not reentrant, so code holding it must launch new coroutines rather than call
     * submit directly; retry below does this.
     */
    private val mutex = Mutex()

    fun removeResume(item: EmbyMediaItem) {
        val session = sessionProvider() ?: return
        scope.launch {
            try {
                api.hideFromResume(session, item.id)
                // The item is dropped from recent rows only after the server call succeeds and
                // only if the same session is still active.
                if (sessionProvider() == session) updateState {
                    it.copy(recentItems = it.recentItems.filterNot { row -> row.item.id == item.id })
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that scope cancellation is not reported to the user
                // as a failure.
                throw error
            } catch (_: Exception) {
                if (sessionProvider() == session) showError("移除失败，请重试")
            }
        }
    }

    fun toggleFavorite(item: EmbyMediaItem) = toggle(item, favorite = true)
    fun togglePlayed(item: EmbyMediaItem) = toggle(item, favorite = false)

    /**
     * Rebuilds the pending-action list from intents still in the store for the current session.
     */
    fun restorePending() {
        val session = sessionProvider() ?: return
        scope.launch { publish(session) }
    }

    private fun toggle(item: EmbyMediaItem, favorite: Boolean) {
        val session = sessionProvider() ?: return showError("请先登录 Emby")
        val target = TvPersonalIntentStore.Intent(
            id = item.id,
            name = item.name,
            favorite = favorite,
            value = if (favorite) !item.isFavorite else !item.isPlayed
        )
        scope.launch { submit(session, target) }
    }

    private suspend fun submit(owner: EmbySession, intent: TvPersonalIntentStore.Intent) {
        mutex.withLock {
            if (sessionProvider() != owner) return
            try {
                // Persisting before any network call is what lets a failed server update survive
                // as a pending action.
                withContext(Dispatchers.IO) { store.put(owner, intent) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (sessionProvider() == owner) showError("无法保存操作，请检查存储空间后重试")
                // If the intent cannot be saved, no server call is made.
                return
            }
            try {
                if (intent.favorite) {
                    var groupedIds = setOf(intent.id)
                    // This lambda returns the state unchanged, so the call only reads the current
                    // state to collect sibling ids.
                    if (!intent.value) updateState { beforeDelete ->
                        val removed = (listOfNotNull(beforeDelete.detailItem) + beforeDelete.detailVersions + beforeDelete.favoriteItems)
                            .firstOrNull { it.id == intent.id }
                        // For example, unfavoriting id a when favorites hold versions a and b of
                        // the same work yields {a, b}, and setFavorite(false) is sent for both;
                        // the set keeps a from being sent twice.
                        if (removed != null) groupedIds += beforeDelete.favoriteItems
                            .flatMap { rawMediaVersions(it) }
                            .filter { sameMediaWork(it, removed) }
                            .map { it.id }
                        beforeDelete
                    }
                    groupedIds.forEach { id -> api.setFavorite(owner, id, intent.value) }
                }
                else {
                    var groupedIds = setOf(intent.id)
                    if (!intent.value) updateState { beforeDelete ->
                        val removed = (listOfNotNull(beforeDelete.detailItem) + beforeDelete.detailVersions)
                            .firstOrNull { it.id == intent.id }
                        // Episodes are excluded, so marking one episode unplayed never spreads to
                        // other entries.
                        if (removed != null && !removed.type.equals("Episode", true)) {
                            groupedIds += beforeDelete.detailVersions
                                .filter { !it.type.equals("Episode", true) && sameMediaWork(it, removed) }
                                .map { it.id }
                        }
                        beforeDelete
                    }
                    // If any call throws, the remaining ids are skipped and the intent stays in
                    // the store.
                    groupedIds.forEach { id -> api.setPlayed(owner, id, intent.value) }
                }
                withContext(Dispatchers.IO) { store.remove(owner, intent.key) }
                if (sessionProvider() == owner) updateState { current ->
                    val candidate = (listOfNotNull(current.detailItem) +
                        current.detailVersions +
                        current.librarySections.flatMap { it.items } +
                        current.items).firstOrNull { it.id == intent.id }
                    // The confirmed value is applied only to an item found in the loaded detail,
                    // version, library-section or item lists; otherwise the state is left
                    // unchanged.
                    if (candidate == null) current else current.applyConfirmedPersonal(candidate, intent.favorite, intent.value)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (sessionProvider() == owner) showError("状态更新失败，已保存，可在观影页重试或撤销")
            }
            // Reload favorites from the server after a favorite change.
            if (intent.favorite && sessionProvider() == owner) refreshFavorites(owner)
            // Runs whether or not the update succeeded, so a failed intent appears as a pending
            // action and a completed one disappears.
            publish(owner)
        }
    }

    private suspend fun refreshFavorites(owner: EmbySession) {
        try {
            val favorites = api.favoriteItems(owner)
            if (sessionProvider() == owner) updateState { current ->
                val knownById = (listOfNotNull(current.detailItem) + current.detailVersions +
                    current.librarySections.flatMap { it.items }).flatMap(::rawMediaVersions).associateBy { it.id }
                // Merge each favorite with the presentation of a locally known version of the same id.
                val presented = favorites.map { item -> knownById[item.id]?.let { item.withDirectoryPresentation(it) } ?: item }
                // Merging can leave several entries for one work, which deduplicateFavoriteItems
                // collapses before they are stored.
                current.copy(favoriteItems = deduplicateFavoriteItems(presented))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) { /* Keep the current favorites on failure. */ }
    }

    private suspend fun publish(owner: EmbySession) {
        val intents = withContext(Dispatchers.IO) { store.read(owner) }
        if (sessionProvider() == owner) updateState {
            it.copy(pendingPersonalActions = intents.map { intent ->
                TvPendingPersonalAction(
                    id = intent.key,
                    label = "${intent.name} · ${if (intent.favorite) "收藏" else "已看"}更新待重试",
                    retry = { if (sessionProvider() == owner) scope.launch { submit(owner, intent) } },
                    undo = {
                        if (sessionProvider() == owner) scope.launch {
                            try {
                                withContext(Dispatchers.IO) { store.remove(owner, intent.key) }
                                // Republishing after removal drops the undone entry from the
                                // pending list.
                                publish(owner)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (_: Exception) {
                                if (sessionProvider() == owner) showError("撤销失败，请检查存储空间后重试")
                            }
                        }
                    }
                )
            })
        }
    }
}
