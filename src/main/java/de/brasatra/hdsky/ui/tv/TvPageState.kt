/*
 * Remembers, per route, which control last had focus so that a TV page can move focus back to it
 * when shown again. TvSavedPage takes or creates a TvFocusMemory from the store in
 * LocalTvFocusStore, marks a restore as pending and provides that memory to its content. A
 * tvRestoreFocus control whose composite key hash matches the stored one requests focus a frame
 * later.
 */
package de.brasatra.hdsky.ui.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

val LocalTvFocusStore = staticCompositionLocalOf<MutableMap<String, TvFocusMemory>?> { null }
val LocalTvContentActive = staticCompositionLocalOf { true }
val LocalTvFocusMemory = staticCompositionLocalOf<TvFocusMemory?> { null }

@Composable
fun TvSavedPage(route: String, content: @Composable () -> Unit) {
    val saveableStateHolder = rememberSaveableStateHolder()
    val store = LocalTvFocusStore.current
    // When no store is provided, memory stays null and every restore step below is skipped.
    val memory = remember(route) { store?.getOrPut(route) { TvFocusMemory() } }
    // Entering the page asks the remembered control to take focus back.
    DisposableEffect(memory) { memory?.restorePending = true; onDispose {} }
    saveableStateHolder.SaveableStateProvider(route) {
        CompositionLocalProvider(LocalTvFocusMemory provides memory) { content() }
    }
}

// Requests focus after the next frame when this control was the last focused one of the page.
fun Modifier.tvRestoreFocus(): Modifier = composed {
    val memory = LocalTvFocusMemory.current
    val active = LocalTvContentActive.current
    val id = currentCompositeKeyHash
    val requester = remember { FocusRequester() }
    // This is decided once, when the control first composes, so later changes to lastControl do
    // not make it restore.
    val shouldRestore = remember { memory?.lastControl == id }
    LaunchedEffect(active) {
        if (!shouldRestore || !active || memory?.restorePending != true) return@LaunchedEffect
        // Waits one frame so the requester is attached before focus is requested.
        withFrameNanos {}
        // This is checked again after the wait, because another control that gains focus in
        // between clears the flag.
        if (memory.restorePending) {
            memory.restorePending = false
            runCatching { requester.requestFocus() }
        }
    }
    // Any focus gain records this control as the page's last one and cancels a pending restore.
    focusRequester(requester).onFocusChanged { if (it.isFocused) { memory?.lastControl = id; memory?.restorePending = false } }
}
