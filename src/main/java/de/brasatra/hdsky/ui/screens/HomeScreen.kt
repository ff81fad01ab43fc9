/*
 * Renders the home tab as one scrolling column of three cards, all read from a PortalUiState on
 * each recomposition. The first card is a greeting with the wallet balance and a check-in badge.
 * The second holds the day's income, spending and drop figures. The third is a grid of shortcut
 * buttons that call onSelectTab. Nothing is stored here, and every label and value pair goes
 * through HomeInfoRow.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMint
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.tabIcon
import de.brasatra.hdsky.ui.tabLabel
import de.brasatra.hdsky.ui.tv.TvOutlinedButton

/** The home tab: the account's today info from the last profile, and shortcuts to the other tabs. */
@Composable
fun HomeScreen(
    state: PortalUiState,
    onSelectTab: (AppTab) -> Unit,
) {
    val today = state.todayInfo
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            SectionCard {
                // With no account the name falls back to a generic community-user label. The badge
                // only tells whether today's check-in is done.
                SectionTitle(
                    title = "${state.account?.displayName ?: "社区用户"}，欢迎回来",
                    subtitle = "可用银元 ${formatNumber(state.wallet.balance)}",
                    badge = if (state.dailyCheckin.checkedIn) "今日已签到" else "今日未签到",
                )
            }
        }
        item {
            SectionCard {
                // When today's data is available the badge is an empty string; otherwise it says
                // there is no data. The rows below are still drawn from whatever todayInfo holds.
                SectionTitle(title = "今日概览", badge = if (today.available) "" else "暂无数据")
                // The plus and minus signs are prepended whatever the sign of the value, so a
                // negative expense would show as "--5".
                HomeInfoRow("今日收入", "+${formatNumber(today.income)}", HDSkyMint)
                HomeInfoRow("今日支出", "-${formatNumber(today.expense)}", HDSkyDanger)
                // The net colour is chosen by sign: a negative net such as -5 uses the danger
                // colour, while zero or positive uses gold.
                HomeInfoRow("今日净额", formatNumber(today.net), if (today.net < 0) HDSkyDanger else HDSkyGold)
                HomeInfoRow("剩余掉落", today.remainingDrops)
                HomeInfoRow("免费转盘", "${today.freeSpins} / ${today.freeSpinLimit}")
                HomeInfoRow(
                    "随机掉落进度",
                    "${formatNumber(today.randomDropTotal)} / ${formatNumber(today.randomDropThreshold)}",
                )
                HomeInfoRow("勋章时长", today.medalDurations)
            }
        }
        item {
            SectionCard {
                SectionTitle(title = "快捷入口")
                // chunked(3) turns the six tabs into two rows of three. Each button has weight 1f,
                // so the buttons in a row share its width equally; a shorter last row would get
                // wider buttons.
                listOf(AppTab.WATCH, AppTab.GAMES, AppTab.CHAT, AppTab.WALLET, AppTab.RESOURCES, AppTab.PROFILE)
                    .chunked(3)
                    .forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            row.forEach { tab ->
                                TvOutlinedButton(onClick = { onSelectTab(tab) }, modifier = Modifier.weight(1f)) {
                                    // The icon has no content description because the tab label
                                    // follows it in the same button.
                                    Icon(tabIcon(tab), contentDescription = null, tint = HDSkyCyan)
                                    // The leading space keeps the label apart from the icon.
                                    Text(" " + tabLabel(tab), color = HDSkyText)
                                }
                            }
                        }
                    }
            }
        }
    }
}

/**
 * The label sits muted on the left and the bold value on the right, pushed apart by SpaceBetween;
 * the value colour defaults to the normal text colour.
 */
@Composable
private fun HomeInfoRow(label: String, value: String, color: Color = HDSkyText) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = HDSkyMuted)
        Text(value, color = color, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    }
}
