/*
 * Key function that ignores its argument and always returns null.
 */
package de.brasatra.hdsky.ui.screens

object LibraryNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
