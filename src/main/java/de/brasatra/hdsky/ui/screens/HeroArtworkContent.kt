/*
 * Builds the content lambda for an index-keyed AnimatedContent, where each index shows that
 * artwork's bitmap cropped to fill the whole space.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

import de.brasatra.hdsky.data.EmbyHeroArtwork

private fun heroArtworkContent(
    items: List<EmbyHeroArtwork>,
): @Composable AnimatedContentScope.(Int) -> Unit = { index ->
    items.getOrNull(index)?.let { artwork ->
        Image(
            bitmap = artwork.image.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
