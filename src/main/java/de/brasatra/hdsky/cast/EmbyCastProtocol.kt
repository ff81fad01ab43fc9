/*
 * Cast protocols offered, each with a display label.
 */
package de.brasatra.hdsky.cast

enum class EmbyCastProtocol(val label: String) {
    GOOGLE_CAST("Google Cast"),
    DLNA("DLNA")
}
