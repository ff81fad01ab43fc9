/*
 * Supplies a list key function that returns null for every item, whatever it holds.
 */
package de.brasatra.hdsky.ui.screens

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
