/*
 * A content-type function that ignores its item and always returns null.
 */
package de.brasatra.hdsky.ui.screens

object ItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
