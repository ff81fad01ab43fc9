/*
 * Suspend function object that focuses the episode control when invoked; the coroutine scope
 * argument goes unused.
 */
package de.brasatra.hdsky.ui.screens

import kotlinx.coroutines.CoroutineScope

// 把焦点移到剧集上，失败时忽略。
private class FocusEpisodeTask(private val navigation: TvDetailFocus) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { navigation.episode.requestFocus() }
    }
}
