package de.brasatra.hdsky.ui.screens

import android.app.ActivityManager
import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext

/** Whether the watch pages load posters and backdrops; EmbyScreen turns it off while playback starts or runs. */
val LocalWatchArtworkAllowed = compositionLocalOf { true }

/** Artwork is loaded except on a device that declares itself low on memory. */
@Composable
fun rememberWatchArtworkAllowed(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice != true
    }
}

/** DPAD down on the return pill hands the focus to the page body. */
internal class PreviewKeyHandler(
    private val scope: BoxScope,
    private val bodyFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionDown) return false
        return runCatching { bodyFocus.requestFocus() }.isSuccess
    }
}
