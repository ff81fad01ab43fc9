/*
 * Icon-only composable showing the outlined edit glyph; its Chinese content description, meaning
 * change avatar, is what accessibility services announce.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyBackground

/**
 * Takes no receiver scope, so it fits any composable slot; the 5 dp padding shrinks the glyph
 * inside its container.
 */
internal val changeAvatarIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Edit,
        contentDescription = "更换头像",
        tint = HDSkyBackground,
        modifier = Modifier.padding(5.dp),
    )
}
