package de.brasatra.hdsky.ui.screens

/**
 * A drag is either SEEK or VERTICAL; no other mode exists.
 */
private enum class DragMode { SEEK, VERTICAL }
