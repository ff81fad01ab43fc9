/*
 * Key function that ignores its argument and always returns null.
 */
package de.brasatra.hdsky.ui.screens

object SeasonTabsItemsKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
