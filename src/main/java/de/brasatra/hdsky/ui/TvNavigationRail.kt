/*
 * Draws a TV side rail in Compose, with a brand header, one focusable item per AppTab and an
 * account card pinned to the bottom. D-pad up and down inside the rail change the tab at once:
 * desiredTab is updated, onSelect is called and focus moves to the new item. Right, centre and
 * enter hand control to the content area through onEnterContent. desiredTab follows selectedTab
 * and is the item focus is pulled back to whenever it lands on another one. onFocusChange reports
 * only the moments focus enters or leaves the rail as a whole.
 */
package de.brasatra.hdsky.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.R
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.ui.tv.TvKeyRepeatGate
import de.brasatra.hdsky.ui.tv.tvClickable

/**
 * The parent owns selectedTab and must update it from onSelect; the rail keeps its own desiredTab
 * so it can move focus before that update comes back.
 */
@Composable
fun TvNavigationRail(
    selectedTab: AppTab,
    displayName: String,
    avatarPath: String?,
    onSelect: (AppTab) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onEnterContent: () -> Unit,
) {
    // The gate is consulted only for repeated up and down events (repeatCount > 0), so a first
    // press is never throttled.
    val keyRepeatGate = remember { TvKeyRepeatGate(160L) }
    // One FocusRequester per tab, remembered so they keep their identity across recompositions;
    // getValue further down relies on every tab having an entry here.
    val itemFocusRequesters = remember { TV_MAIN_TABS.associateWith { FocusRequester() } }
    val navigationFocused = remember { mutableStateOf(false) }
    val desiredTab = remember { mutableStateOf(selectedTab) }
    val lastFocusedTab = remember { mutableStateOf<AppTab?>(null) }
    // Resyncs the focus target whenever the parent picks a different tab, for example from outside
    // the rail.
    LaunchedEffect(selectedTab) { desiredTab.value = selectedTab }
    LaunchedEffect(Unit) {
        // Wait one frame so the items are attached before requesting focus.
        withFrameNanos { }
        // requestFocus can throw if the item is not attached, so the failure is swallowed instead
        // of crashing the first composition.
        runCatching { itemFocusRequesters[selectedTab]?.requestFocus() }
    }
    // If focus enters the rail on a tab other than desiredTab, this pulls it back. Example:
    // desiredTab is GAMES and focus arrives on WALLET, so lastFocusedTab becomes WALLET, the keys
    // differ and GAMES is focused after one frame. The null check skips this until some item has
    // had focus.
    LaunchedEffect(lastFocusedTab.value, desiredTab.value) {
        if (lastFocusedTab.value != null && lastFocusedTab.value != desiredTab.value) {
            withFrameNanos { }
            runCatching { itemFocusRequesters[desiredTab.value]?.requestFocus() }
        }
    }
    Surface(
        modifier = Modifier.width(208.dp).fillMaxHeight().padding(horizontal = 10.dp, vertical = 12.dp),
        shape = RoundedCornerShape(28.dp),
        color = HDSkySurfaceDeep,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 18.dp)
                .onFocusChanged {
                    // hasFocus is true while any item in the column holds focus, so moving between
                    // items does not call onFocusChange; only entering or leaving the rail does.
                    if (navigationFocused.value != it.hasFocus) {
                        navigationFocused.value = it.hasFocus
                        onFocusChange(it.hasFocus)
                    }
                }
                .onPreviewKeyEvent { event ->
                    if (event.nativeKeyEvent.action != AndroidKeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                    when (event.nativeKeyEvent.keyCode) {
                        // These keys are consumed so that leaving the rail goes through
                        // onEnterContent rather than through the default focus search.
                        AndroidKeyEvent.KEYCODE_DPAD_RIGHT,
                        AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                        AndroidKeyEvent.KEYCODE_ENTER -> {
                            onEnterContent()
                            true
                        }
                        AndroidKeyEvent.KEYCODE_DPAD_UP,
                        AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                            // A throttled repeat is left unconsumed. If default handling then
                            // moves focus to another item, the effect above pulls it back to
                            // desiredTab.
                            if (event.nativeKeyEvent.repeatCount > 0 && !keyRepeatGate.accept(event.nativeKeyEvent)) return@onPreviewKeyEvent false
                            // Down steps +1 and up steps -1 through TV_MAIN_TABS, matching the
                            // rail's top-to-bottom order.
                            val direction = if (event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
                            val index = TV_MAIN_TABS.indexOf(desiredTab.value)
                            // At either end getOrNull returns null and the event is still
                            // consumed. For example, up on HOME gives index -1, so focus stays on
                            // HOME instead of escaping the rail.
                            val next = TV_MAIN_TABS.getOrNull(index + direction) ?: return@onPreviewKeyEvent true
                            // desiredTab is set before focus moves so the refocus effect does not
                            // drag focus back to the old tab.
                            desiredTab.value = next
                            onSelect(next)
                            runCatching { itemFocusRequesters[next]?.requestFocus() }
                            true
                        }
                        else -> false
                    }
                }
                .focusGroup(),
        ) {
            TvNavigationBrand()
            Spacer(modifier = Modifier.height(26.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clicking the selected tab enters the content; clicking any other tab selects it
                // and keeps focus in the rail.
                TV_MAIN_TABS.forEach { item ->
                    TvNavigationItem(
                        tab = item,
                        selected = selectedTab == item,
                        requester = itemFocusRequesters.getValue(item),
                        onFocus = { lastFocusedTab.value = item },
                        onClick = {
                            if (selectedTab == item) onEnterContent()
                            else {
                                desiredTab.value = item
                                onSelect(item)
                            }
                        },
                    )
                }
            }
            // The weighted spacer takes the leftover height, pushing the account card to the
            // bottom of the rail.
            Spacer(modifier = Modifier.weight(1f))
            TvNavigationAccount(displayName, avatarPath)
        }
    }
}

@Composable
private fun TvNavigationBrand() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_launcher_hds),
                contentDescription = "HDSky",
                modifier = Modifier.fillMaxSize(),
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("HDSky", color = HDSkyText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("社区客户端", color = HDSkyMuted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun TvNavigationAccount(displayName: String, avatarPath: String?) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = HDSkyBackground.copy(alpha = .72f),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            UserAvatar(
                avatarPath,
                Modifier.size(62.dp),
                26.sp,
                displayName,
            )
            Text(
                displayName.ifBlank { "社区用户" },
                color = HDSkyText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun TvNavigationItem(
    tab: AppTab,
    selected: Boolean,
    requester: FocusRequester,
    onFocus: () -> Unit,
    onClick: () -> Unit,
) {
    // Each item tracks its own focus so it can be highlighted while focused even when it is not
    // the selected tab.
    val focused = remember { mutableStateOf(false) }
    val active = focused.value || selected
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .focusRequester(requester)
            .onFocusChanged {
                // onFocus fires only on gaining focus; this is what feeds lastFocusedTab for the
                // rail's refocus effect.
                focused.value = it.isFocused
                if (it.isFocused) onFocus()
            }
            .tvClickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = when {
            selected -> MaterialTheme.colorScheme.primaryContainer
            focused.value -> MaterialTheme.colorScheme.primaryContainer
            else -> Color.Transparent
        },
        border = if (focused.value) BorderStroke(1.dp, HDSkyCyan) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(tabIcon(tab), contentDescription = null, tint = if (active) HDSkyText else HDSkyMuted)
            Text(
                if (tab == AppTab.WATCH) "观影" else tabLabel(tab),
                color = if (active) HDSkyText else HDSkyMuted,
                fontSize = 15.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}

/** The rail's tabs, top to bottom, in the order AppTab declares them. */
val TV_MAIN_TABS: List<AppTab> = AppTab.entries

/**
 * The when has no else branch, so adding an AppTab entry fails to compile until it is mapped here
 * and in tabIcon.
 */
fun tabLabel(tab: AppTab): String = when (tab) {
    AppTab.HOME -> "首页"
    AppTab.GAMES -> "游戏"
    AppTab.CHAT -> "聊天"
    AppTab.WATCH -> "影音"
    AppTab.RESOURCES -> "资源"
    AppTab.PROFILE -> "我的"
    AppTab.WALLET -> "钱包"
}

/**
 * Icons are decorative in the rail (contentDescription is null), so the text label carries the
 * tab's meaning for accessibility.
 */
fun tabIcon(tab: AppTab): ImageVector = when (tab) {
    AppTab.HOME -> Icons.Outlined.Home
    AppTab.GAMES -> Icons.Outlined.SportsEsports
    AppTab.CHAT -> Icons.Outlined.Chat
    AppTab.WATCH -> Icons.Outlined.Movie
    AppTab.RESOURCES -> Icons.Outlined.CloudDownload
    AppTab.PROFILE -> Icons.Outlined.Person
    AppTab.WALLET -> Icons.Outlined.AccountBalanceWallet
}
