/*
 * Checks that PortalApi fetches a CSRF token again when it has none or the server has expired it,
 * and that the change is made once. Both PortalApi instances are built from the same context and
 * share the session cookie, so the second starts signed in but without a token.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.signInAs
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.portal.PortalStub

@RunWith(RobolectricTestRunner::class)
class PortalCsrfRetryTest {
    private val portal = PortalStub().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    init {
        System.setProperty("hdsky.endpoint.portal", portal.url)
    }

    @After
    fun stop() = portal.close()

    @Test
    fun aMissingOrStaleTokenIsFetchedAgainOnceAndTheChangeGoesThrough() = runBlocking {
        val printed = mutableListOf<String>()
        portal.log = { printed += it }
        val api = PortalApi(context)
        api.signInAs("10001", printed)
        val user = portal.users.getValue(10001)

        // Another instance shares the session cookie but holds no token yet.
        val result = PortalApi(context).dailyCheckin()
        // The check-in is recorded exactly once, under the server's date.
        assertEquals(listOf(portal.today()), user.checkinDates)
        assertEquals(12_600L, result.profile!!.wallet.balance)

        // The server lets the first instance's token run out: the exchange refreshes it and is made once.
        val stale = api.csrfToken
        // The only session's token expiry is set to 0, so the server treats the held token as
        // expired.
        portal.sessions.values.single().csrfExpiresAt = 0
        api.exchange("yin", 1_000)
        assertNotEquals(stale, api.csrfToken)
        // One recorded exchange shows the retry did not apply the change twice.
        assertEquals(1, user.exchanges.size)
    }
}
