/*
 * Suspends while external fetches the owner's layout map, then stores it into the state.
 * Cancellation is rethrown, and any other failure keeps the old map.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.TvExternalEmby
import java.util.concurrent.CancellationException

/**
 * 拉取 [owner] 的布局写入 [layout]；拉取失败时保留原值。
 */
internal suspend fun loadTvMultiEmbyLayout(external: TvExternalEmby, owner: Long, layout: MutableState<Map<String, Boolean>>) {
    try {
        layout.value = external.layout(owner)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates instead of being swallowed by
        // the generic catch below.
        throw e
    } catch (e: Exception) {
        // 失败时不改动布局。
    }
}
