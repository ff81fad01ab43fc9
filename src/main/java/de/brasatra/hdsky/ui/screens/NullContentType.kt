/*
 * Returns null for every item, whatever its value or type.
 */
package de.brasatra.hdsky.ui.screens

internal object NullContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
