/*
 * Loads the three native libraries once; available is false if any load throws.
 */
package de.brasatra.hdsky.media.iso

internal object NativeIsoLibrary {
    val available: Boolean = runCatching {
        // Load dependencies first.
        System.loadLibrary("udfread")
        System.loadLibrary("bluray")
        System.loadLibrary("hdsky_iso")
    }.isSuccess
}
