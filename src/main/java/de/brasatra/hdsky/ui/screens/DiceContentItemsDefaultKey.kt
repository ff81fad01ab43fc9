/*
 * A key function that returns null for any item, leaving the key choice to the default.
 */
package de.brasatra.hdsky.ui.screens

private class DiceContentItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
