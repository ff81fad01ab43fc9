/*
 * Content-type function that ignores its item and always returns null.
 */
package de.brasatra.hdsky.ui.screens

internal object NullItemType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
