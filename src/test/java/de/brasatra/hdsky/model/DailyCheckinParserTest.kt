/*
 * Checks the daily check-in parser and that the packaged string and raw resources resolve to the
 * committed IDs.
 */
package de.brasatra.hdsky.model

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import de.brasatra.hdsky.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyCheckinParserTest {
    @Test
    fun parsesCheckinAndFallsBackToAmountForTheEstimate() {
        // The JSON has no estimate field, so estimatedAmount takes amount, 5.
        val parsed = parseDailyCheckin(JSONObject("""{"date":"2026-12-16","checkedIn":true,"amount":5,"baseAmount":3,"bonusAmount":2}"""))
        assertEquals(DailyCheckin(date = "2026-12-16", checkedIn = true, amount = 5, baseAmount = 3, bonusAmount = 2, estimatedAmount = 5), parsed)
        // A null object gives a default DailyCheckin.
        assertEquals(DailyCheckin(), parseDailyCheckin(null))
    }

    @Test
    fun committedResourceIdsResolveInThePackagedResources() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("HDSky", context.getString(R.string.app_name))
        assertEquals(R.raw.zhajinhua_action_join, context.resources.getIdentifier("zhajinhua_action_join", "raw", context.packageName))
    }
}
