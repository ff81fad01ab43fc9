/*
 * Key function that discards its input and always yields null.
 */
package de.brasatra.hdsky.ui.screens

object RowNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
