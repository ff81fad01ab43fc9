/*
 * Finds the smallest power-of-two sample factor that fits width and height within 960x540, capped
 * at 2^24.
 */
package de.brasatra.hdsky.data

fun heroDecodeSample(width: Int, height: Int): Int {
    var sample = 1
    while (width > 960L * sample || height > 540L * sample) {
        if (sample >= 1 shl 24) break
        sample *= 2
    }
    return sample
}
