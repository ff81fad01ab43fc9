package de.brasatra.hdsky.ui.screens

/**
 * Gives null for every item, whatever its value.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
