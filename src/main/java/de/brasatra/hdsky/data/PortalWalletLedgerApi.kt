/*
 * Fetches one wallet ledger page from the portal by filter and cursor, then parses the response.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.WalletLedgerFilter
import de.brasatra.hdsky.model.WalletLedgerPage
import de.brasatra.hdsky.model.parseWalletLedger

import java.net.URLEncoder

suspend fun PortalApi.walletLedger(filter: WalletLedgerFilter, cursor: Long?): WalletLedgerPage {
    // Blank values, a null cursor among them, are dropped, so only set filters reach the query;
    // limit is always sent as 30.
    val params = mapOf(
        "source" to filter.source,
        "direction" to filter.direction,
        "startDate" to filter.startDate,
        "endDate" to filter.endDate,
        "cursor" to (cursor?.toString() ?: ""),
        "limit" to "30"
    ).filter { it.value.isNotBlank() }
    val query = params.entries.joinToString("&") {
        "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
    }
    return parseWalletLedger(get("/api/portal/wallet/ledger?$query"))
}
