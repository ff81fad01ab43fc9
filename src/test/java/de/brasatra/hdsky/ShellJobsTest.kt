/*
 * Drives the phone and TV shells through Compose semantics against a PortalStub that each test
 * instance starts for itself, acting as a user would: tap, type, then wait for text. Every line
 * the stub prints is collected in printed, and log reads sign-in codes, QR codes and Telegram
 * links back out of it. Tests keep one activity at a time in scenario through launch. Construction
 * and stop both call freshProcess, so process-wide state left by one test does not reach the next.
 */
package de.brasatra.hdsky

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.ui.PortalViewModel
import de.brasatra.hdsky.ui.loadAvatarPath
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.portal.PortalStub

/** P1–P10, and W6's notice on the shell, from MainActivity / TvMainActivity against the portal stand-in, as a user runs them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class ShellJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * The endpoint property is set while the fields initialise, before init and before any launch,
     * so the app built later reads this test's stub.
     */
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    /**
     * The stub's log callback appends under the list's own lock, and every reader below locks the
     * same list, so no line is read while it is still being added.
     */
    private val printed = mutableListOf<String>().also { list -> portal.log = { synchronized(list) { list += it } } }
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private var scenario: ActivityScenario<out Activity>? = null

    init {
        freshProcess()
    }

    /**
     * The order matters: the activity closes before the stub it talks to, and then freshProcess
     * resets what the closing left behind.
     */
    @After
    fun stop() {
        scenario?.close()
        portal.close()
        freshProcess()
    }

    private fun idle() {
        // The main looper's clock moves on with the wall clock, so the app's delays (polls) run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // The real sleep gives the app's and the stub's background threads time to run between
        // looper steps.
        Thread.sleep(20)
    }

    /**
     * Matches by substring and keeps idling until the text appears; after ms milliseconds
     * waitUntil throws, which fails the test.
     */
    private fun shows(text: String, ms: Long = 15_000) = compose.waitUntil(ms) {
        idle(); compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits until any printed line matches, then searches all lines joined together and returns
     * group 1 of the last match, so after a second request the newer code wins over the first.
     */
    private fun log(pattern: String): String = compose.waitUntil(10_000) { synchronized(printed) { printed.any { Regex(pattern).containsMatchIn(it) } } }
        .let { synchronized(printed) { Regex(pattern).findAll(printed.joinToString("\n")).last().groupValues[1] } }

    /**
     * Closing the previous scenario first keeps at most one activity open, and scenario names the
     * one the tests act on.
     */
    private fun launch(type: Class<out Activity> = MainActivity::class.java) {
        scenario?.close()
        scenario = ActivityScenario.launch(type)
    }

    /**
     * Looks only among nodes that accept text input and finds the field by its label text, so the
     * same words elsewhere on screen are not matched.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    private fun checkin() {
        // Requiring a click action and the enabled state skips plain labels that also contain 签到,
        // such as the already-checked-in status, and waits out a disabled button.
        val button = hasClickAction() and isEnabled() and hasText("签到", substring = true)
        compose.waitUntil(10_000) { idle(); compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(button).onFirst().performClick()
    }

    /**
     * A plain HTTP GET on the stub confirms a sign-in as another device would; the body is
     * ignored.
     */
    private fun visit(url: String) = URL(url).readText()

    /** P2's steps: UID, the code from the site message, sign-in. */
    private fun signIn(uid: String = "10001") {
        launch()
        shows("发送站内信验证码")
        field("HDSky UID").performTextInput(uid)
        compose.onNodeWithText("发送站内信验证码").performClick()
        shows("验证码已发送给")
        // The code comes from the stub's printed site message, the same text the user would read.
        field("6 位验证码").performTextInput(log("验证码是 (\\d{6})"))
        compose.onNodeWithText("登录社区").performClick()
        shows("社区客户端")
    }

    @Test
    fun p1StartsSignedOutAndRestoresTheSavedSession() {
        launch()
        shows("发送站内信验证码")
        signIn()
        // The second launch is a new activity over the saved session, so the account name shows
        // and the sign-in form must not.
        launch()
        shows("星河")
        assertTrue(compose.onAllNodesWithText("发送站内信验证码").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun p2AnEmptyUidAndAWrongCodeAreRefused() {
        launch()
        shows("发送站内信验证码")
        // Sending with the UID field empty must be refused with a prompt for the UID.
        compose.onNodeWithText("发送站内信验证码").performClick()
        shows("请输入 HDSky UID")
        field("HDSky UID").performTextInput("10002")
        compose.onNodeWithText("发送站内信验证码").performClick()
        // The stub knows UID 10002 by the name 青木, which the confirmation must show.
        shows("验证码已发送给 青木")
        val code = log("验证码是 (\\d{6})")
        // Chooses a code that cannot equal the real one: if the stub sent 000000 the test types
        // 111111, otherwise it types 000000.
        field("6 位验证码").performTextInput(if (code == "000000") "111111" else "000000")
        compose.onNodeWithText("登录社区").performClick()
        shows("验证码错误")
    }

    @Test
    fun p3TvSignsInByQrCode() {
        launch(TvMainActivity::class.java)
        shows("TV / QR 登录")
        compose.onNodeWithText("TV / QR 登录：生成二维码").performClick()
        // Reads the six-character code of capitals and digits from the log; it must also appear on
        // the TV screen.
        val code = log("TV 扫码登录 ([A-Z0-9]{6})")
        shows(code)
        // Confirms the code for UID 10001 on the stub, as a phone scanning the QR would; the TV
        // then picks up the sign-in by itself, hence the longer wait.
        visit("${portal.url}/tv-login?code=$code&uid=10001")
        shows("社区客户端", 20_000)
        shows("星河")
    }

    @Test
    fun p4SignsInWithTelegram() {
        launch()
        shows("Telegram 登录")
        compose.onNodeWithText("Telegram 登录").performClick()
        // Captures the confirmation link up to, but not including, &telegramId, so the test can
        // append its own Telegram id.
        val link = log("在 Telegram 中确认 → (\\S+)&telegramId")
        // The app hands the link to another app through an ACTION_VIEW intent; the test waits
        // until that intent has been started.
        compose.waitUntil(5_000) { idle(); shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        visit("$link&telegramId=700001")
        shows("社区客户端", 20_000)
        shows("星河")
    }

    @Test
    fun p5SignsOutByHandAndWhenTheSessionRunsOut() {
        signIn()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("退出登录").performClick()
        compose.onNodeWithText("确认退出").performClick()
        shows("发送站内信验证码")
        signIn()
        // Moves the stub's clock eight days ahead, 8 × 24 × 3600 × 1000 = 691,200,000 ms, so the
        // next request with the saved session is treated as expired and the app returns to the
        // sign-in form.
        portal.clockOffsetMs = 8L * 24 * 3600 * 1000
        compose.onNodeWithText("我的").performClick()
        checkin()
        shows("登录状态已失效，请重新验证 HDSky UID")
        shows("发送站内信验证码")
    }

    @Test
    fun p6TabsRailBackAndMenu() {
        signIn()
        // The TV activity reuses the session that signIn saved through the phone activity.
        launch(TvMainActivity::class.java)
        shows("星河")
        compose.onNodeWithText("钱包").performClick()
        shows("可用银元")
        // Back goes through the activity's dispatcher, as the system back button would, and leaves
        // the wallet tab.
        scenario!!.onActivity { (it as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(10_000) { idle(); compose.onAllNodesWithText("可用银元", substring = true).fetchSemanticsNodes().isEmpty() }
        // Sends the menu key as a full press, down then up, which brings back the shell's main
        // screen.
        scenario!!.onActivity { activity ->
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        }
        shows("社区客户端")
        scenario!!.onActivity { (it as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        // Back at the top level asks for a second press instead of closing.
        shows("再按一次返回退出应用")
    }

    @Test
    fun p7HomeShowsTodaysInfo() {
        signIn()
        compose.onNodeWithText("首页").performClick()
        shows("今日概览")
        shows("今日收入")
        shows("免费转盘")
    }

    @Test
    fun p8DailyCheckin() {
        signIn()
        compose.onNodeWithText("我的").performClick()
        checkin()
        shows("签到成功")
        shows("今日已签到")
    }

    @Test
    fun p9ProfileShowsTheAccount() {
        signIn()
        compose.onNodeWithText("我的").performClick()
        shows("星河")
        shows("10001")
        shows("退出登录")
    }

    @Test
    fun w6TheRandomDropNoticeShowsOverTheShellAndGoesAway() {
        signIn()
        lateinit var vm: PortalViewModel
        // The provider scoped to the running activity returns the same PortalViewModel the screen
        // uses, so messages sent here go through the shell.
        scenario!!.onActivity { vm = ViewModelProvider(it as ComponentActivity)[PortalViewModel::class.java] }
        // The fifth message of the day earns a drop.
        repeat(5) { n ->
            vm.setChatDraft("第${n + 1}条")
            vm.sendChat()
            // Each send must finish, with the draft cleared and busy off, before the next starts,
            // so the five messages are counted one at a time.
            compose.waitUntil(10_000) { idle(); vm.state.value.chatDraft.isEmpty() && !vm.state.value.chatBusy }
        }
        shows("🎉 随机掉落")
        // The notice clears itself as main-looper time passes, and its text must then leave the
        // screen.
        compose.waitUntil(10_000) { idle(); vm.state.value.randomDropNotice == null }
        assertTrue(compose.onAllNodesWithText("🎉 随机掉落").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun p10AvatarIsPickedUploadedAndPulledDownAgain() {
        signIn()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithContentDescription("更换头像").performClick()
        idle()
        // The picker hands back a content URI, as the system's picker does.
        val picture = Uri.parse("content://picker.test/images/7")
        // The stream registered for this URI is what the app gets when it opens the picked
        // picture.
        shadowOf(app.contentResolver).registerInputStream(picture, byteArrayOf(-1, -40, -1, -32) .plus(ByteArray(64) { it.toByte() }).inputStream())
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Tapping the avatar must have started a GET_CONTENT request for a result, which the
            // test answers with RESULT_OK and the URI as data.
            val request = shadow.peekNextStartedActivityForResult()
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picture))
        }
        val outcomes = listOf("头像已上传并同步", "头像已保存本机，但云端上传失败", "头像保存失败，请重试")
        // Snackbars show one after another (four seconds each of the main looper's clock): the sign-in's may come first.
        compose.waitUntil(40_000) { idle(); outcomes.any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        // Of the three possible outcomes, the upload-success message must be the one on screen.
        assertEquals(outcomes[0], outcomes.first { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() })
        // The stub must now hold an avatar for user 10001.
        assertNotNull(portal.users.getValue(10001L).avatar)
        // A fresh install signed in as the same user gets the avatar back from the server.
        File(loadAvatarPath(app)!!).delete()
        launch()
        compose.waitUntil(15_000) { idle(); loadAvatarPath(app) != null }
        assertNotNull(loadAvatarPath(app))
    }
}
