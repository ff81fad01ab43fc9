/*
 * Builds the lock screen and notification settings card, with SettingsLockScreenNote as its
 * trailing content. It can be called only within lazy list items.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SettingsLockScreenCard() {
    SettingsCard(
        "锁屏与通知",
        "Media3 MediaSession 会提供锁屏封面、播放/暂停、上一首、下一首和进度拖动；通知权限由系统设置控制"
    ) {
        SettingsLockScreenNote()
    }
}
