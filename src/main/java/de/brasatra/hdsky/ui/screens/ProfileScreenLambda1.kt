/*
 * Lazy-list item content drawing a ProfileSectionHeading titled services and preferences, with a
 * subtitle about managing media services and playback, offset by 8 dp above.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val servicesSectionHeading: @Composable LazyItemScope.() -> Unit = {
    ProfileSectionHeading(
        title = "服务与偏好",
        subtitle = "集中管理媒体服务与播放体验",
        modifier = Modifier.padding(top = 8.dp),
    )
}
