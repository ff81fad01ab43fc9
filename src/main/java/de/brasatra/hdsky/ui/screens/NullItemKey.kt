/*
 * Ignores its argument and always returns null, for any item.
 */
package de.brasatra.hdsky.ui.screens

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
