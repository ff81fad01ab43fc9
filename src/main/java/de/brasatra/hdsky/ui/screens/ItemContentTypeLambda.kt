/*
 * Turns a per-element content type function into a lookup by index over items.
 */
package de.brasatra.hdsky.ui.screens

private fun <I, C> ItemContentTypeLambda(
    contentType: (I) -> C,
    items: List<I>,
): (Int) -> C? = { index: Int -> contentType(items[index]) }
