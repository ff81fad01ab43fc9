/*
 * Whether casting sends the original URL or the HLS transcoding URL.
 */
package de.brasatra.hdsky.cast

enum class EmbyCastTransport {
    DIRECT,
    HLS_COMPATIBILITY
}
