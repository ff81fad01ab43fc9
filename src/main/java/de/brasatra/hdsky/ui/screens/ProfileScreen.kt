/*
 * Builds the profile page as one scrolling list: identity hero, daily check-in, a media-service
 * card, an account-security card, the update section and a logout button. The Emby, playback and
 * cache rows only flip local state that opens a dialog, while the music and game-audio rows pass
 * their toggles straight to the caller. Both settings dialogs receive the same preferences object
 * and the same save callback. Portal logout and Emby disconnect share one confirmation dialog,
 * chosen by a LogoutTarget value, and the caller's logout handlers run only from that dialog's
 * confirm button.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvAlertDialog
import de.brasatra.hdsky.ui.update.ApplicationUpdateSection
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvTextButton

@Composable
fun ProfileScreen(
    state: PortalUiState,
    embyState: EmbyUiState,
    onLogout: () -> Unit,
    onEmbyLogout: () -> Unit,
    onDailyCheckin: () -> Unit,
    avatarPath: String?,
    onAvatarClick: () -> Unit,
    playerPreferences: EmbyPlayerPreferences,
    onUpdatePlayerPreferences: (EmbyPlayerPreferences) -> Unit,
    embyMusicLibraryEnabled: Boolean,
    onEmbyMusicLibraryEnabledChange: (Boolean) -> Unit,
    gameVoiceEnabled: Boolean,
    onGameVoiceEnabledChange: (Boolean) -> Unit
) {
    // These flags live only in this composition through remember, so the dialogs start closed
    // again whenever the screen re-enters composition.
    var playerSettingsVisible by remember { mutableStateOf(false) }
    var playbackCacheSettingsVisible by remember { mutableStateOf(false) }
    // Null means no confirmation is showing; holding the target instead of a boolean lets one
    // dialog serve both the portal logout and the Emby disconnect.
    var logoutTarget by remember { mutableStateOf<LogoutTarget?>(null) }

    // Item order here is the on-screen order; the dialogs below are drawn outside the list, so
    // scrolling does not move them.
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            ProfileIdentityHero(
                state = state,
                embyState = embyState,
                avatarPath = avatarPath,
                onAvatarClick = onAvatarClick
            )
        }

        item {
            DailyCheckinSpotlight(
                state = state,
                onDailyCheckin = onDailyCheckin
            )
        }

        item { ProfileSectionHeading("媒体服务") }
        // The trailing text, destructive styling and click handler all follow embyState.loggedIn,
        // so a disconnected service shows "未连接" with no disconnect path.
        item {
            ProfileGroupCard {
                ProfileActionRow(
                    icon = Icons.Outlined.Movie,
                    title = "Emby 媒体服务",
                    description = embyDescription(embyState),
                    trailing = if (embyState.loggedIn) "断开" else "未连接",
                    destructive = embyState.loggedIn,
                    onClick = if (embyState.loggedIn) {
                        { logoutTarget = LogoutTarget.EMBY }
                    } else {
                        // No handler is passed when Emby is logged out, so this row has nothing to
                        // confirm or disconnect.
                        null
                    }
                )
                ProfileRowDivider()
                ProfileActionRow(
                    icon = Icons.Outlined.Tune,
                    title = "播放与字幕",
                    description = playerPreferenceSummary(playerPreferences),
                    trailing = "设置",
                    onClick = { playerSettingsVisible = true }
                )
                ProfileRowDivider()
                // The trailing size is shown from playbackCacheSizeMb even when the cache is
                // switched off, so the configured limit stays visible.
                ProfileActionRow(
                    icon = Icons.Outlined.Storage,
                    title = "本地预缓存",
                    description = if (playerPreferences.playbackCacheEnabled) {
                        "已开启 · 播放时写入硬盘，下一集预取片头"
                    } else {
                        "已关闭 · 播放时不使用本地缓存"
                    },
                    trailing = "${playerPreferences.playbackCacheSizeMb} MB",
                    onClick = { playbackCacheSettingsVisible = true }
                )
                ProfileRowDivider()
                ProfileEmbyMusicRow(
                    enabled = embyMusicLibraryEnabled,
                    onEnabledChange = onEmbyMusicLibraryEnabledChange
                )
                ProfileRowDivider()
                ProfileGameAudioRow(
                    enabled = gameVoiceEnabled,
                    onEnabledChange = onGameVoiceEnabledChange
                )
            }
        }

        item { ProfileSectionHeading("账号安全") }
        item {
            ProfileGroupCard {
                // Comparing with true makes a null account or a null link flag fall back to the
                // plain session text.
                ProfileInfoRow(
                    icon = Icons.Outlined.VerifiedUser,
                    title = "社区身份",
                    description = if (state.account?.telegramLinked == true) "Telegram 已验证并关联" else "社区会话已验证",
                    trailing = "正常"
                )
                ProfileRowDivider()
                ProfileInfoRow(
                    icon = Icons.Outlined.Lock,
                    title = "敏感操作保护",
                    description = "兑换与转赠均由服务端再次确认",
                    trailing = "已启用"
                )
                SecurityNotice()
            }
        }
        item { ApplicationUpdateSection() }

        item { ProfileSectionHeading("账号") }
        item {
            // Logging out only sets the target; the actual onLogout call waits for confirmation in
            // the dialog below.
            TvTextButton(
                onClick = { logoutTarget = LogoutTarget.PORTAL },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.textButtonColors(contentColor = HDSkyDanger)
            ) { Text("退出登录") }
        }
    }

    // onUpdatePlayerPreferences is handed through unchanged, so the dialog decides when to save;
    // this flag is cleared only through its onDismiss.
    if (playerSettingsVisible) {
        PlayerSettingsDialog(
            preferences = playerPreferences,
            onSave = onUpdatePlayerPreferences,
            onDismiss = { playerSettingsVisible = false }
        )
    }

    // Shares the same preferences and save callback as the player dialog, so a save from either
    // writes a whole EmbyPlayerPreferences value.
    if (playbackCacheSettingsVisible) {
        PlaybackCacheSettingsDialog(
            preferences = playerPreferences,
            onSave = onUpdatePlayerPreferences,
            onDismiss = { playbackCacheSettingsVisible = false }
        )
    }

    // onConfirm clears the target before calling the handler, closing the dialog first; the
    // captured target decides the call, and any target other than PORTAL calls onEmbyLogout.
    logoutTarget?.let { target ->
        LogoutConfirmationDialog(
            target = target,
            onDismiss = { logoutTarget = null },
            onConfirm = {
                logoutTarget = null
                if (target == LogoutTarget.PORTAL) onLogout() else onEmbyLogout()
            }
        )
    }
}

/**
 * Falls back twice: a logged-in user with a blank name and an activeRouteId matching no route
 * yields "Emby 用户 · 主线路"; ifBlank also treats whitespace-only names as missing.
 */
private fun embyDescription(state: EmbyUiState): String {
    if (!state.loggedIn) return "前往影音页登录并连接媒体库"
    val route = state.routes.firstOrNull { it.id == state.activeRouteId }?.name ?: "主线路"
    return "${state.userName.ifBlank { "Emby 用户" }} · $route"
}

/**
 * A subtitleScale that prints as 1.0 with autoNextEpisode false gives "字幕 1.0 · 手动选集"; the scale
 * is printed as is, with no formatting.
 */
private fun playerPreferenceSummary(preferences: EmbyPlayerPreferences): String =
    "字幕 ${preferences.subtitleScale} · ${if (preferences.autoNextEpisode) "自动连播" else "手动选集"}"

@Composable
private fun LogoutConfirmationDialog(
    target: LogoutTarget,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // One flag picks every label, so any target other than PORTAL gets the Emby disconnect
    // wording.
    val isPortal = target == LogoutTarget.PORTAL
    TvAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TvButton(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = HDSkyDanger)
            ) { Text(if (isPortal) "确认退出" else "确认断开") }
        },
        dismissButton = { TvTextButton(onClick = onDismiss) { Text("取消") } },
        title = {
            Text(
                if (isPortal) "退出当前账号？" else "断开 Emby 服务？",
                color = HDSkyText
            )
        },
        text = {
            Text(
                if (isPortal) "退出后需要重新验证身份，本机偏好设置会继续保留。"
                else "断开后需要在影音页重新登录，播放偏好不会被清除。",
                color = HDSkyMuted
            )
        }
    )
}
