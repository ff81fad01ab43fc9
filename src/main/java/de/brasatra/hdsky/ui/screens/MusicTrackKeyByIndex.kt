/*
 * Turns an index into a key by applying the function to items[index].
 */
package de.brasatra.hdsky.ui.screens

internal class MusicTrackKeyByIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
