/*
 * Composes HorseScreen from a fixed PortalUiState and records what its callbacks send, without any
 * server. For a dead horse, walking and all three feeds must be disabled, and 复活 must send
 * "revive" with an empty value. For a live horse whose snapshot lists no feeds, the default
 * catalog is offered and today's counts are shown. Feeding and walking then send "fine" and "walk"
 * in that order.
 */
package de.brasatra.hdsky.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.brasatra.hdsky.model.HorseProfile
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.HorseScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The stable's care rules behind G11: a dead horse can only be revived; feeds fall back to the catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class HorseScreenRulesTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * Every action and race action the screen sends, in order, as name and value.
     */
    private val sent = mutableListOf<Pair<String, Any>>()

    /**
     * busy goes straight into the state; both tests leave it false.
     */
    private fun show(horse: HorseSnapshot, busy: Boolean = false) = compose.setContent {
        HorseScreen(
            state = PortalUiState(horse = horse, busy = busy),
            onAction = { action, value -> sent += action to value },
            onRaceAction = { action, amount -> sent += action to amount },
            onRefresh = {},
        )
    }

    @Test
    fun aDeadHorseCannotBeWalkedOrFedOnlyRevived() {
        show(HorseSnapshot(horse = HorseProfile(name = "赤兔", isDead = true)))
        compose.onNodeWithText("遛马").assertIsNotEnabled()
        for (feed in listOf("杂草", "精草", "仙草")) compose.onNodeWithText(feed).assertIsNotEnabled()
        compose.onNodeWithText("复活 赤兔").performClick()
        assertEquals(listOf("revive" to ""), sent)
    }

    @Test
    fun aLiveHorseIsFedFromTheDefaultCatalogWhenTheServerListsNone() {
        show(HorseSnapshot(horse = HorseProfile(name = "赤兔"), feedCountToday = 1, walkCountToday = 2))
        // feedCountToday 1 and walkCountToday 2 are shown against limits of 3 and 4.
        compose.onNodeWithText("喂马 1/3 次 · 遛马 2/4 次").assertExists()
        compose.onNodeWithText("复活 赤兔").assertDoesNotExist()
        compose.onNodeWithText("精草").assertIsEnabled().performClick()
        compose.onNodeWithText("遛马").performClick()
        // 精草 sends the key "fine"; walking sends an empty value.
        assertEquals(listOf("feed" to "fine", "walk" to ""), sent)
    }
}
