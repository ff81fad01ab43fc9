package de.brasatra.hdsky.model

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Blank values mean no bound. direction is "", "gain" or "spend"; the dates are yyyy-MM-dd in
 * Asia/Shanghai, both ends included.
 */
data class WalletLedgerFilter(
    val source: String = "",
    val direction: String = "",
    val startDate: String = "",
    val endDate: String = "",
)

data class WalletLedgerSource(
    val key: String,
    val label: String,
) {
    /** The source's key, under the name the source list's keys and options read. */
    val id: String get() = key
}

/**
 * time stays the text the server sent (epoch milliseconds or a date-time) until formatLedgerTime.
 */
data class WalletLedgerRow(
    val id: Long,
    val label: String,
    val amount: Long,
    val time: String,
    val sourceLabel: String,
)

/**
 * nextCursor is null on the last page.
 */
data class WalletLedgerPage(
    val rows: List<WalletLedgerRow>,
    val total: Long,
    val nextCursor: Long?,
    val sources: List<WalletLedgerSource>,
)

fun parseWalletLedger(root: JSONObject): WalletLedgerPage {
    val rows = root.optJSONArray("rows")
    val sources = root.optJSONArray("sources")
    return WalletLedgerPage(
        rows = (0 until (rows?.length() ?: 0)).mapNotNull { index ->
            val row = rows?.optJSONObject(index) ?: return@mapNotNull null
            WalletLedgerRow(
                id = row.optLong("id", 0L),
                label = row.optString("label", "银元流水"),
                amount = row.optLong("amount", 0L),
                time = row.optString("createdAt", row.optString("createdAtMs", "")),
                sourceLabel = row.optString("sourceLabel", row.optString("source", "")),
            )
        },
        total = root.optLong("total", 0L),
        nextCursor = if (root.isNull("nextCursor")) null else root.optLong("nextCursor"),
        sources = (0 until (sources?.length() ?: 0)).mapNotNull { index ->
            val source = sources?.optJSONObject(index) ?: return@mapNotNull null
            WalletLedgerSource(source.optString("key", ""), source.optString("label", source.optString("key", "")))
        },
    )
}

private val LEDGER_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
private val LEDGER_ZONE = ZoneId.of("Asia/Shanghai")

/**
 * Epoch milliseconds or an ISO date-time become Beijing time, e.g. "2024-01-09 08:05"; any other
 * text is shown as it came.
 */
fun String.formatLedgerTime(): String {
    val text = trim()
    val instant = text.toLongOrNull()?.let(Instant::ofEpochMilli)
        ?: runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
        ?: return text
    return LEDGER_TIME_FORMAT.format(instant.atZone(LEDGER_ZONE))
}
