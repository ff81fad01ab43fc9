/*
 * Each call flips the shared emoji-picker visibility state, so successive calls alternate between
 * open and closed.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class EmojiPickerToggle(private val emojiPickerVisible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        emojiPickerVisible.value = !emojiPickerVisible.value
    }
}
