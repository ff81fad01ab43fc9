/*
 * Lazy-list item content drawing a ProfileSectionHeading titled account and security, with a
 * subtitle on login status and protecting sensitive actions, offset 8 dp above.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val accountSectionHeading: @Composable LazyItemScope.() -> Unit = {
    ProfileSectionHeading(
        title = "账号与安全",
        subtitle = "登录状态和敏感操作保护",
        modifier = Modifier.padding(top = 8.dp),
    )
}
