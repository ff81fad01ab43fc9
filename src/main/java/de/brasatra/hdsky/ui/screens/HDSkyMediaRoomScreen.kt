package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyText

@Composable
internal fun HDSkyMediaRoomMovieIcon() {
    Icon(Icons.Filled.Movie, contentDescription = null, tint = HDSkyCyan)
}

@Composable
internal fun HDSkyMediaRoomMusicIcon() {
    Icon(Icons.Filled.LibraryMusic, contentDescription = null, tint = HDSkyCyan)
}

@Composable
internal fun HDSkyMediaRoomRefreshIcon() {
    Icon(Icons.Filled.Refresh, contentDescription = "刷新影音室", tint = HDSkyText)
}
