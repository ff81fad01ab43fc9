package de.brasatra.hdsky.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.HorseScreen
import de.brasatra.hdsky.ui.screens.LuckyPanel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.portal.PortalStub

/**
 * G10–G12 against the portal stand-in: the lucky wheel and the stable screens, each action through PortalApi.
 * PortalViewModel is not in this branch's build yet; [answer] puts each answer into the state the screens read.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class MiniGameJobsTest {
    @get:Rule
    val compose = createComposeRule()
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val api = PortalApi(ApplicationProvider.getApplicationContext<Application>())
    private var ui by mutableStateOf(PortalUiState(loading = false))

    @After
    fun stop() = portal.close()

    private fun signIn(uid: String) = runBlocking {
        api.authStart(uid)
        api.authVerify(uid, Regex("验证码是 (\\d{6})").findAll(printed.joinToString()).last().groupValues[1])
    }

    private fun answer(call: suspend PortalApi.(PortalUiState) -> PortalUiState) {
        ui = runBlocking { runCatching { api.call(ui) }.getOrElse { ui.copy(error = it.message) } }
    }

    private fun showStable() {
        answer { it.copy(horse = horse()) }
        compose.setContent {
            HorseScreen(
                state = ui,
                onAction = { action, value -> answer { it.copy(horse = horseAction(action, value)) } },
                onRaceAction = { action, amount -> answer { it.copy(horse = horseRaceAction(action, amount)) } },
                onRefresh = { answer { it.copy(horse = horse()) } },
            )
        }
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun spinTheWheelOnceAndThenThreeTimes() {
        signIn("10001")
        answer { it.copy(lucky = lucky()) }
        compose.setContent { LuckyPanel(ui) { _, count, _ -> answer { it.copy(lucky = spinLucky(count.toInt()).first) } } }
        compose.onNodeWithText("免费次数 10 · 每抽 2,000 银元").assertExists()

        compose.onNodeWithText("开始抽奖").performClick()
        compose.onNodeWithText("本次结果：1 抽", substring = true).assertExists()
        compose.onNodeWithText("免费次数 9 · 每抽 2,000 银元").assertExists()

        field("抽奖次数 · 免费 9").performTextReplacement("3")
        compose.onNodeWithText("开始抽奖").performClick()
        compose.onNodeWithText("本次结果：3 抽", substring = true).assertExists()
        compose.onNodeWithText("免费次数 6 · 每抽 2,000 银元").assertExists()
        compose.onNodeWithText("幸运转盘 · 3 抽").assertExists()
        compose.onNodeWithText("幸运转盘 · 1 抽").assertExists()
    }

    @Test
    fun adoptFeedWalkRenameAndReviveAHorse() {
        signIn("10001")
        showStable()
        compose.onNodeWithText("认养").assertIsNotEnabled()
        field("马匹名字").performTextInput("赤兔")
        compose.onNodeWithText("认养").performClick()
        compose.onNodeWithText("赤兔 · Lv.1").assertExists()

        compose.onNodeWithText("干草").performClick()
        compose.onNodeWithText("遛马").performClick()
        compose.onNodeWithText("喂马 1/3 次 · 遛马 1/4 次").assertExists()

        compose.onNodeWithText("修改").assertIsNotEnabled()
        field("新名字").performTextInput("白龙")
        compose.onNodeWithText("修改").performClick()
        compose.onNodeWithText("白龙 · Lv.1").assertExists()

        // Five races at 1 silver each empty the horse's satiety; it falls and can only be revived.
        repeat(5) {
            runBlocking { api.horseRaceAction("start", 1) }
            portal.clockOffsetMs += 61_000
        }
        compose.onNodeWithText("刷新马厩").performClick()
        compose.onNodeWithText("已倒下").assertExists()
        compose.onNodeWithText("遛马").assertIsNotEnabled()
        compose.onNodeWithText("复活 白龙").performClick()
        compose.onNodeWithText("健康").assertExists()
        compose.onNodeWithText("遛马").assertIsEnabled()
    }

    @Test
    fun joinAPlayerRaceStartOneAndJoinAndLeaveTheOfficialRace() {
        signIn("10002")
        runBlocking { api.horseAction("adopt", "青骢"); api.horseRaceAction("start", 200) }
        signIn("10001")
        runBlocking { api.horseAction("adopt", "赤兔") }
        showStable()

        compose.onNodeWithText("1/6 人 · 报名额 200", substring = true).assertExists()
        compose.onNodeWithText("加入本局").performClick()
        compose.onNodeWithText("2/6 人 · 报名额 200", substring = true).assertExists()
        compose.onNodeWithText("已报名").assertIsNotEnabled()

        portal.clockOffsetMs += 61_000
        compose.onNodeWithText("刷新马厩").performClick()
        field("报名额").performTextReplacement("300")
        compose.onNodeWithText("创建比赛").performClick()
        compose.onNodeWithText("1/6 人 · 报名额 300", substring = true).assertExists()

        compose.onNodeWithText("免费报名").performClick()
        compose.onNodeWithText("已报名今日官方赛").assertExists()
        compose.onNodeWithText("退出").performClick()
        compose.onNodeWithText("免费报名").assertExists()
    }
}
