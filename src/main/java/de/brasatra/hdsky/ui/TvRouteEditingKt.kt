@file:JvmName("TvRouteEditingKt")

package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyRouteStore
import de.brasatra.hdsky.data.normalizeRouteUrl
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbyUiState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Saves a route's edited name and normalized URL, rejecting a URL used by another route. A blank
 * name keeps the old one; the route's health entry is dropped.
 */
internal fun editTvRoute(
    id: String,
    name: String,
    rawUrl: String,
    state: MutableStateFlow<EmbyUiState>,
    store: EmbyRouteStore,
    error: (String) -> Unit,
    backup: () -> Unit,
) {
    val url = runCatching { normalizeRouteUrl(rawUrl) }.getOrElse {
        // Any rejection returns early, so nothing is persisted, updated or backed up.
        error(it.message ?: "线路地址无效"); return
    }
    // The edited route is excluded, so keeping its own URL is not a duplicate.
    if (state.value.routes.any { it.id != id && it.url == url }) {
        error("该线路地址已存在"); return
    }
    val updated = state.value.routes.map { route ->
        if (route.id == id) route.copy(name = name.trim().ifBlank { route.name }, url = url) else route
    }
    // This persists before the in-memory state changes, and if it throws, the state and backup are
    // untouched.
    store.persist(updated)
    state.update {
        it.copy(
            routes = updated,
            routeHealth = it.routeHealth - id,
            message = "线路已保存，重新选择后使用新地址",
        )
    }
    // This runs only after both persist and the state update completed.
    backup()
}
