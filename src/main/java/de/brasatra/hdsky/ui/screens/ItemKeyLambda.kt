/*
 * Turns a per-element key function into a lookup by index over items, and K keeps keys non-null.
 */
package de.brasatra.hdsky.ui.screens

private fun <I, K : Any> ItemKeyLambda(
    key: (I) -> K,
    items: List<I>,
): (Int) -> Any = { index: Int -> key(items[index]) }
