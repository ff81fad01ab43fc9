/*
 * Records the day a limit was reached for each stored session cookie string, using the
 * Asia/Shanghai calendar date, so reached() returns true only for the rest of that day.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId

class EmbySilverDropDailyLimit(context: Context) {
    private val session = context.getSharedPreferences("hdsky_portal_session", Context.MODE_PRIVATE)
    private val limits = context.getSharedPreferences("emby_silver_drop_limit", Context.MODE_PRIVATE)

    // Limit entries are keyed by a SHA-256 digest of the stored session cookies.
    private fun key(): String =
        MessageDigest.getInstance("SHA-256")
            .digest((session.getString("cookies", "") ?: "").toByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun today(): String = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()

    /**
     * The stored value is an ISO date string, so an entry from an earlier day stops matching
     * without any cleanup.
     */
    fun reached(): Boolean = limits.getString(key(), null) == today()

    fun markReached() {
        limits.edit().putString(key(), today()).apply()
    }
}
