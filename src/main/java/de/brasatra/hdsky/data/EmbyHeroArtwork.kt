/*
 * Pairs a media item with its bitmap and a tone derived from it.
 */
package de.brasatra.hdsky.data

import android.graphics.Bitmap
import de.brasatra.hdsky.model.EmbyMediaItem

data class EmbyHeroArtwork(
    val item: EmbyMediaItem,
    val image: Bitmap,
    val tone: Int = artworkTone(image)
)
