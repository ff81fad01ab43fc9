/*
 * Derives a dark background colour from artwork by sampling a small copy of it and voting on
 * 20-degree hue buckets.
 */
package de.brasatra.hdsky.data

import android.graphics.Bitmap
import android.graphics.Color

/** Finds the most frequent hue bucket of the artwork and returns a dark tone of that hue. */
internal fun artworkTone(bitmap: Bitmap): Int {
    // Scaling to 24x24 limits the loop to 576 pixels. The copy is recycled afterwards unless it is
    // the input bitmap itself.
    val sample = Bitmap.createScaledBitmap(bitmap, 24, 24, true)
    return try {
        val buckets = linkedMapOf<Int, Int>()
        for (y in 0 until sample.height) {
            for (x in 0 until sample.width) {
                val color = sample.getPixel(x, y)
                if (Color.alpha(color) < 128) continue
                val hsv = FloatArray(3)
                Color.colorToHSV(color, hsv)
                // Pixels that are near-black, near-white or greyish are skipped so they don't
                // dominate the vote.
                if (hsv[2] < 0.10f || hsv[2] > 0.95f || hsv[1] < 0.12f) continue
                val bucket = (hsv[0] / 20f).toInt()
                buckets[bucket] = (buckets[bucket] ?: 0) + 1
            }
        }
        // For example, a winning hue of 130 falls in bucket 6 and becomes 6*20+10 = 130. Ties keep
        // the first-inserted bucket, and no qualifying pixels gives 205.
        val hue = buckets.maxByOrNull { it.value }?.key?.let { bucket -> bucket * 20f + 10f } ?: 205f
        Color.HSVToColor(floatArrayOf(hue, 0.48f, 0.16f))
    } finally {
        if (sample !== bitmap) sample.recycle()
    }
}
