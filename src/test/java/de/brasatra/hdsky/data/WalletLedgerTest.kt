/*
 * Seeds user 10001's ledger through PortalApi and reads it back through walletLedger. It makes 20
 * yin exchanges, then one server day later 15 mo exchanges and one transfer of 100 to 10002, 36
 * rows in all. Pages follow nextCursor, and filters narrow the rows by direction, source and date.
 * The second test checks that formatLedgerTime shows epoch milliseconds and ISO instants in UTC+8
 * and leaves other text unchanged.
 */
package de.brasatra.hdsky.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.model.WalletLedgerFilter
import de.brasatra.hdsky.model.formatLedgerTime
import de.brasatra.hdsky.signInAs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.portal.PortalStub

@RunWith(RobolectricTestRunner::class)
class WalletLedgerTest {
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val api = PortalApi(ApplicationProvider.getApplicationContext<Context>())

    @After
    fun stop() = portal.close()

    @Test
    fun pagesFollowTheCursorAndFiltersNarrowTheRows() = runBlocking {
        api.signInAs("10001", printed)
        repeat(20) { api.exchange("yin", 10) }
        portal.clockOffsetMs += TimeUnit.DAYS.toMillis(1)
        repeat(15) { api.exchange("mo", 5) }
        api.transfer(api.transferPreview("10002", 100))

        val first = api.walletLedger(WalletLedgerFilter(), null)
        // The first page holds 30 of the 36 rows; the second holds the remaining 6 and returns no
        // cursor.
        assertEquals(36L to 30, first.total to first.rows.size)
        val second = api.walletLedger(WalletLedgerFilter(), first.nextCursor)
        assertEquals(6, second.rows.size)
        assertNull(second.nextCursor)
        assertEquals(36, (first.rows + second.rows).map { it.id }.distinct().size)
        assertTrue(first.sources.any { it.key == "transfer" && it.label == "转赠" })

        val spent = api.walletLedger(WalletLedgerFilter(direction = "spend"), null)
        // Worked: 16 spends are the 15 mo exchanges plus the transfer, each with a negative
        // amount.
        assertEquals(16L, spent.total)
        assertTrue(spent.rows.all { it.amount < 0 })
        val transfers = api.walletLedger(WalletLedgerFilter(source = "transfer", direction = "spend"), null)
        assertEquals(listOf(-100L), transfers.rows.map { it.amount })
        assertEquals("转赠", transfers.rows.single().sourceLabel)
        val today = portal.today()
        // Today's 16 rows are the mo exchanges and the transfer made after the clock moved;
        // yesterday's 20 are the yin exchanges.
        assertEquals(16L, api.walletLedger(WalletLedgerFilter(startDate = today, endDate = today), null).total)
        val yesterday = portal.dateOf(portal.now() - TimeUnit.DAYS.toMillis(1))
        assertEquals(20L, api.walletLedger(WalletLedgerFilter(endDate = yesterday), null).total)
    }

    @Test
    fun ledgerTimesShowInBeijingTime() {
        // 1704758700000 ms is 2024-01-09 00:05 UTC, shown eight hours later as 08:05.
        assertEquals("2024-01-09 08:05", "1704758700000".formatLedgerTime())
        assertEquals("2024-01-09 08:05", "2024-01-09T00:05:00Z".formatLedgerTime())
        assertEquals("昨天", "昨天".formatLedgerTime())
    }
}
