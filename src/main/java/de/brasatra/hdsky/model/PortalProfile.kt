/*
 * Bundles account, wallet, check-in and daily info with defaults.
 */
package de.brasatra.hdsky.model

data class PortalProfile(
    val account: Account = Account(),
    val wallet: Wallet = Wallet(),
    val dailyCheckin: DailyCheckin = DailyCheckin(),
    val todayInfo: TodayInfo = TodayInfo(),
)
