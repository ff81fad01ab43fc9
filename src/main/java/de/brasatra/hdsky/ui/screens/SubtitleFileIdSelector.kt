/*
 * Function object mapping a subtitle file to its id, typed Any?.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.PublicSubtitleFile

private object SubtitleFileIdSelector : (PublicSubtitleFile) -> Any? {
    override fun invoke(file: PublicSubtitleFile): Any? {
        return file.id
    }
}
