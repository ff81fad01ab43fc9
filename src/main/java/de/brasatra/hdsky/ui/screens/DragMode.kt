/*
 * Enum internal to the module, with two values: SEEK and VERTICAL.
 */
package de.brasatra.hdsky.ui.screens

internal enum class DragMode { SEEK, VERTICAL }
