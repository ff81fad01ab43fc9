/*
 * Draws the favorite marker for an Emby media item: a filled heart with a fixed accent tint when
 * isFavorite is true, otherwise an outlined heart in the standard text color.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.HDSkyText

@Composable
private fun EmbyMusicFavoriteIcon(selectedItem: EmbyMediaItem) {
    // The icon, the spoken label and the tint all branch on the same isFavorite flag, so they
    // always change together.
    Icon(
        imageVector = if (selectedItem.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
        contentDescription = if (selectedItem.isFavorite) "取消收藏" else "收藏",
        tint = if (selectedItem.isFavorite) Color(0xFFFF8EA0) else HDSkyText
    )
}
