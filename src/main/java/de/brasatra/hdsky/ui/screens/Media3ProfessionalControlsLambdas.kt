/*
 * Builds the player controls' button labels and icons as composable lambdas held in top-level
 * vals, each created once when the file initializes and reused on every read. Text labels carry a
 * RowScope receiver; icon lambdas take none and pair a Material icon with a spoken
 * contentDescription.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

/**
 * Calls the factory below once, so every read returns that same lambda, whereas each direct call
 * to createSkipIntroButtonLabel makes a new one.
 */
internal val skipIntroButtonLabel: @Composable RowScope.() -> Unit = createSkipIntroButtonLabel()

/** The skip-intro button's label, on the cyan button. */
internal fun createSkipIntroButtonLabel(): @Composable RowScope.() -> Unit = {
    Text(
        text = "跳过片头",
        color = Color.Black,
    )
}

/**
 * The RowScope receiver lets these text lambdas fill Row-based content slots. The private ones are
 * visible only inside this file.
 */
internal val skipOutroNextButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "跳过片尾 · 下一集",
        color = Color.Black,
    )
}

/**
 * The muted color sets cancel apart from the cyan play-now label below, while the skip labels
 * above use black instead.
 */
private val cancelNextEpisodeLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "取消",
        color = HDSkyMuted,
    )
}

private val playNextNowLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "立即播放",
        color = HDSkyCyan,
    )
}

/**
 * All five icons here share the HDSkyText tint and differ only in vector and description.
 */
private val exitPlaybackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = "退出播放",
        tint = HDSkyText,
    )
}

private val routesIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Wifi,
        contentDescription = "线路测速与切换",
        tint = HDSkyText,
    )
}

private val playbackInfoIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Info,
        contentDescription = "播放信息",
        tint = HDSkyText,
    )
}

private val playbackSettingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Settings,
        contentDescription = "播放设置",
        tint = HDSkyText,
    )
}

/**
 * Uses the same pattern as the icons above, with the skip-next vector.
 */
private val playNextEpisodeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.SkipNext,
        contentDescription = "播放下一集",
        tint = HDSkyText,
    )
}
