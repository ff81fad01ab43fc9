/*
 * Names an item's source account; key() yields accountId/itemId.
 */
package de.brasatra.hdsky.data

data class TvEmbyOrigin(val accountId: String, val label: String) {
    fun key(itemId: String) = "$accountId/$itemId"
}
