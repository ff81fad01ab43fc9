/*
 * Wraps player content in a full-screen box that handles TV remote keys and Back presses before
 * the content sees them. Accepted key-downs go through a fixed order: the drop action claims
 * select first, then the lock, then the hidden-overlay shortcuts for seeking, play toggling and
 * revealing the overlay. Each key-down handled here is remembered so that its key-up is swallowed
 * as well. Two effects share the visibility, lock and modal flags: one moves focus between the box
 * and the actions requester, and the other hides the overlay after a quiet period.
 */
package de.brasatra.hdsky.ui.tv

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.NativeKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.delay

/**
 * Gives content the requester for the overlay's actions area so a descendant can attach it; it is
 * null outside a host.
 */
val LocalTvPlayFocus = staticCompositionLocalOf<FocusRequester?> { null }

@Composable
fun TvPlayerRemoteHost(visible: Boolean, onVisibleChange: (Boolean) -> Unit, isPlaying: Boolean, positionMs: Long, durationMs: Long, modalOpen: Boolean, onDismissOverlay: () -> Unit, locked: Boolean, onUnlock: () -> Unit, enabled: Boolean, onSeek: (Long) -> Unit, onTogglePlay: () -> Unit, onMessage: (String) -> Unit, onClose: () -> Unit, content: @Composable () -> Unit) {
    // Key-downs this gate rejects are consumed at once, before interaction or heldKey change.
    val keyGate = remember { TvKeyRepeatGate() }
    val backFocus = remember { FocusRequester() }
    val dropAction = LocalTvSilverDropRemoteAction.current
    // interaction is bumped on every accepted key event to restart the auto-hide countdown, and
    // heldKey stays non-null while a key is down, which pauses auto-hide.
    val actionsFocus = remember { FocusRequester() }; var interaction by remember { mutableIntStateOf(0) }; val heldKey = remember { mutableStateOf<Key?>(null) }
    // Holds the key of the last key-down handled here, so its matching key-up is swallowed instead
    // of reaching content.
    val consumedKey = remember { mutableStateOf<Key?>(null) }
    LaunchedEffect(visible, locked, enabled, modalOpen) {
        if (!enabled || modalOpen) return@LaunchedEffect
        // Waits one frame so the focus targets are attached before focus is requested.
        withFrameNanos { }
        if (visible.not() || locked) backFocus.requestFocus() else actionsFocus.requestFocus()
    }
    // A key event changes interaction and cancels the pending delay, so while playing, the overlay
    // hides 5 s after the last key-up.
    LaunchedEffect(visible, isPlaying, modalOpen, locked, interaction, heldKey.value, enabled) { if (enabled && visible && isPlaying && modalOpen.not() && locked.not() && heldKey.value == null) { delay(5_000); onVisibleChange(false) } }
    BackHandler(enabled = enabled) {
        // Priority: a modal closes first, then the lock opens, then a visible overlay closes the
        // player, and otherwise the overlay is shown.
        when {
            modalOpen -> onDismissOverlay()
            locked -> {
                onUnlock()
                onVisibleChange(true)
            }
            visible -> onClose()
            else -> onVisibleChange(true)
        }
    }
    CompositionLocalProvider(LocalTvPlayFocus provides actionsFocus) {
        // The preview handler runs before focused children, so returning true keeps the key from
        // reaching content.
        Box(Modifier.fillMaxSize().focusRequester(backFocus).onPreviewKeyEvent { event ->
            val rawEvent: NativeKeyEvent = event.nativeKeyEvent
            if (enabled.not()) return@onPreviewKeyEvent false
            if (event.type == KeyEventType.KeyDown && keyGate.accept(rawEvent).not()) return@onPreviewKeyEvent true
            interaction += 1
            if (event.type == KeyEventType.KeyUp) {
                heldKey.value = null
                // Swallow the key-up that belongs to a key-down already handled here
                val consumedDown = consumedKey.value
                if (consumedDown == event.key) {
                    consumedKey.value = null
                    return@onPreviewKeyEvent true
                }
                return@onPreviewKeyEvent false
            }
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            heldKey.value = event.key
            // While a modal is open, key-downs pass through to it, but heldKey is still set, so
            // auto-hide stays paused.
            if (modalOpen) return@onPreviewKeyEvent false
            val isSelect = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
            val isSideways = event.key == Key.DirectionLeft || event.key == Key.DirectionRight
            val isVertical = event.key == Key.DirectionUp || event.key == Key.DirectionDown || rawEvent.keyCode == AndroidKeyEvent.KEYCODE_MENU
            // The argument is true only for the first press of the key, not for auto-repeats.
            if (isSelect && dropAction?.claimIfActive(rawEvent.repeatCount == 0) == true) {
                consumedKey.value = event.key
                return@onPreviewKeyEvent true
            }
            // While locked, only OK unlocks. Other arrow keys and Menu show a hint and are
            // consumed.
            if (locked && (isSelect || isSideways || isVertical)) {
                if (isSelect) {
                    onUnlock()
                    onVisibleChange(true)
                } else onMessage("按 OK 解锁播放控制")
            } else if (visible.not() && isSideways) {
                // Seeking without a known duration is refused, and the key is consumed.
                if (durationMs <= 0L) {
                    onMessage("正在读取播放进度，请稍候")
                    consumedKey.value = event.key
                    return@onPreviewKeyEvent true
                }
                val direction = if (event.key == Key.DirectionLeft) -1 else 1
                // The last argument is how long the key has been held, clamped so it is never
                // negative.
                val next = tvSeekTarget(positionMs, durationMs, direction, (rawEvent.eventTime - rawEvent.downTime).coerceAtLeast(0L))
                // The message shows the target as m:ss. For example, next = 125_000 gives total
                // 125, shown as 2:05.
                onSeek(next); val total = next / 1_000; onMessage("${if (direction < 0) "快退" else "快进"}  ${total / 60}:${(total % 60).toString().padStart(2, '0')}")
            } else if (visible.not() && isSelect) {
                // Only the first press toggles, so holding OK does not flip playback over and
                // over.
                if (rawEvent.repeatCount == 0) onTogglePlay()
            } else if (visible.not() && isVertical) onVisibleChange(true) else return@onPreviewKeyEvent false
            consumedKey.value = event.key
            true
        }.focusable(enabled = visible.not() || locked), contentAlignment = Alignment.TopStart) { content() }
    }
}
