/*
 * Holds one day's check-in result and amounts; every field has a default, so DailyCheckin() means
 * no data.
 */
package de.brasatra.hdsky.model

data class DailyCheckin(
    val date: String = "",
    val checkedIn: Boolean = false,
    val amount: Long = 0L,
    val source: String = "",
    val baseAmount: Long = 0L,
    val bonusAmount: Long = 0L,
    val estimatedAmount: Long = 0L,
)
