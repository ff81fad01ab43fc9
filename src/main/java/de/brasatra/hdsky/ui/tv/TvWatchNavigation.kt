/*
 * Plain mutable holder of row and home indices and offsets, library and poster ids, a restore
 * flag, and two callbacks that default to no-ops.
 */
package de.brasatra.hdsky.ui.tv

class TvWatchNavigation {
    var owner: Any? = null
    val rows = mutableMapOf<String, TvHomeRow>()
    var rowIndex = 0
    var rowOffset = 0
    var homeIndex = 0
    var homeOffset = 0
    var returnLibraryId = ""
    var posterRow = ""
    var posterId = ""
    var restoreHome = false
    var enterPreviousRow: (String) -> Unit = {}
    var scrollUpIfNeeded: () -> Boolean = { false }
}
