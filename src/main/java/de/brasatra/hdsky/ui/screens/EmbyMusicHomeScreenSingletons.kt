/*
 * Provides fixed composable pieces for the music home screen, stored as top-level lambdas so each
 * is created once and reused. The back and refresh icons carry spoken content descriptions. The
 * two small muted labels take a `RowScope` receiver and therefore must be placed inside a row
 * scope.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

internal val BackArrowIcon = @Composable {
    Icon(
        Icons.Filled.ArrowBack,
        contentDescription = "返回",
        tint = HDSkyText,
    )
}

internal val MusicHomeSettingsLabel: @Composable RowScope.() -> Unit = {
    Text("设置", color = HDSkyMuted, fontSize = 11.sp)
}

internal val MusicHomeSwitchAccountLabel: @Composable RowScope.() -> Unit = {
    Text("切换账号", color = HDSkyMuted, fontSize = 11.sp)
}

internal val ReloadIcon = @Composable {
    Icon(
        Icons.Filled.Refresh,
        contentDescription = "刷新",
        tint = HDSkyText,
    )
}

/**
 * The padded muted text says no Emby music library was found. It asks the user to check that the
 * account has music library permission, or to refresh and try again.
 */
internal val EmptyMusicLibraryState = @Composable {
    Text(
        "没有发现 Emby 音乐库。请确认账号有音乐库权限，或刷新后重试。",
        Modifier.padding(16.dp),
        color = HDSkyMuted,
        fontSize = 13.sp,
    )
}
