/*
 * Function object mapping a subtitle entry to its id, typed Any?.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.PublicSubtitleEntry

private object SubtitleEntryIdSelector : (PublicSubtitleEntry) -> Any? {
    override fun invoke(entry: PublicSubtitleEntry): Any? {
        return entry.id
    }
}
