/*
 * Binds one emoji to a selection callback, which receives it on each invoke.
 */
package de.brasatra.hdsky.ui.screens

private class EmojiSelectAction(
	private val onSelect: (String) -> Unit,
	private val emoji: String
) : () -> Unit {
	override fun invoke() = onSelect(emoji)
}
