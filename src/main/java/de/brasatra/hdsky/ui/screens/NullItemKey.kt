package de.brasatra.hdsky.ui.screens

/**
 * Returns null for every item, ignoring the item itself.
 */
internal object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
