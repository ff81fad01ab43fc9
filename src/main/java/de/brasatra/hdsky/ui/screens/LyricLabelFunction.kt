/*
 * Builds keys from position alone, e.g. index 3 yields "lyric-3"; the line is ignored.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyLyricLine

internal object LyricLabelFunction : (Int, EmbyLyricLine) -> Any {
    override fun invoke(index: Int, item: EmbyLyricLine): Any = "lyric-$index"
}
