/*
 * Holds fixed, argument-free composable lambdas for an Emby music catalog screen: muted text
 * labels and Material icons tinted with theme colours. None of them reads state or parameters, so
 * each can be created once at top level and passed into any slot that expects composable content.
 * The receiver type on some of them limits where they can be invoked.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DataObject
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyAmber
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPink

/**
 * Muted label whose text means "sample"; it uses the default text size.
 */
internal val MusicCatalogSampleLabel: @Composable () -> Unit = {
    Text("样本", color = HDSkyMuted)
}

/**
 * The 11 sp size makes this caption about a local lightweight server connection smaller than the
 * default labels here.
 */
internal val MusicCatalogLocalServerCaption: @Composable () -> Unit = {
    Text("本地轻量服务器连接", color = HDSkyMuted, fontSize = 11.sp)
}

/**
 * The content description, meaning "use sample data", is what screen readers announce for this
 * amber icon.
 */
internal val MusicCatalogSampleDataIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.DataObject,
        contentDescription = "使用样本数据",
        tint = HDSkyAmber
    )
}

/**
 * The RowScope receiver means this can only be invoked inside a Row-based content slot.
 */
internal val MusicCatalogRefreshIcon: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = "刷新 Emby 音乐",
        tint = HDSkyCyan
    )
}

internal val MusicCatalogScanningLabel: @Composable () -> Unit = {
    Text("扫描中：", color = HDSkyMuted)
}

/**
 * The LazyItemScope receiver means this can only be invoked as an item inside a lazy list.
 */
internal val MusicCatalogShowingLabel: @Composable LazyItemScope.() -> Unit = {
    Text("正在显示：", color = HDSkyMuted)
}

internal val MusicCatalogPlayOfflineIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.PlayArrow,
        contentDescription = "播放离线文件",
        tint = HDSkyCyan
    )
}

/**
 * RowScope content with a small 11 sp muted label meaning "remove".
 */
internal val MusicCatalogRemoveLabel: @Composable RowScope.() -> Unit = {
    Text("移除", color = HDSkyMuted, fontSize = 11.sp)
}

internal val MusicCatalogAddAccountIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.LibraryAdd,
        contentDescription = "添加 Emby 账号",
        tint = HDSkyPink
    )
}
