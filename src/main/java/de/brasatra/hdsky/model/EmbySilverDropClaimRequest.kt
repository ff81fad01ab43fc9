/*
 * Carries the drop id, watch session id, drop index and item id as one immutable value.
 */
package de.brasatra.hdsky.model

data class EmbySilverDropClaimRequest(
    val dropId: String,
    val watchSessionId: String,
    val dropIndex: Int,
    val itemId: String
)
