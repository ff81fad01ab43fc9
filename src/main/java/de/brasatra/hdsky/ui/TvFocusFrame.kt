package de.brasatra.hdsky.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import de.brasatra.hdsky.ui.tv.LocalTvFocusStore
import de.brasatra.hdsky.ui.tv.TvInitialFocusScope

/** App theme for TV that also provides the shared TV focus memory. */
@Composable
fun HDSkyTvTheme(
    content: @Composable () -> Unit,
) {
    // remember keeps a single map across recompositions, so every screen below shares one focus
    // memory; it is lost only when this theme leaves the composition.
    CompositionLocalProvider(LocalTvFocusStore provides remember { mutableMapOf() }) {
        HDSkyTheme(content = content)
    }
}

/** Initial-focus fallback for one TV route. */
@Composable
fun TvFocusFrameHost(
    screenKey: Any?,
    content: @Composable () -> Unit,
) {
    TvInitialFocusScope(
        key = screenKey,
        modifier = Modifier.fillMaxSize(),
        content = content,
    )
}
