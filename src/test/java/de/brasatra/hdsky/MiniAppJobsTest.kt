/*
 * Robolectric tests that drive MainActivity, MiniAppOverlayService and MiniAppPipActivity against
 * a PortalStub server. Each test instance starts the stub, points the system property
 * hdsky.endpoint.portal at its URL, runs freshProcess, signs a user in through PortalApi and seats
 * that user at a game. The first test follows a long press on the bubble to the overlay service,
 * then a tap on the overlay's view to the picture-in-picture activity, and sends a chat message
 * from there. The second test drags the in-app mini window's title and resize handle and checks
 * the window's position and saved width.
 */
package de.brasatra.hdsky

import android.app.Application
import android.view.MotionEvent
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.geometry.Offset
import de.brasatra.hdsky.ui.loadMiniAppPanelWidth
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState
import java.util.concurrent.TimeUnit
import de.brasatra.hdsky.ui.PortalViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.portal.PortalStub

/** W8: the overlay bubble opens the picture-in-picture mini window; its games and chat sections run through PortalViewModel against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class MiniAppJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * The property is set while the fields initialise, so it is in place before the init block and
     * any test code run.
     */
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    /**
     * The stub's log lines collect in printed, which is passed to signInAs.
     */
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val api = PortalApi(app)

    init {
        // Init blocks run after the field initialisers above, so freshProcess always runs after
        // the stub has started; stop runs it again after each test.
        freshProcess()
    }

    @After
    fun stop() {
        portal.close()
        freshProcess()
    }

    /** Waits through the compose clock too, so the screen's effects (the mini app's preparation) run. */
    private fun await(what: String, vm: PortalViewModel, condition: (PortalUiState) -> Boolean) = try {
        // The condition itself advances the main looper in 50 ms slices and sleeps briefly, so
        // coroutines and effects can progress while Compose waits; on timeout the failure message
        // carries the last state seen.
        compose.waitUntil(20_000) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
            condition(vm.state.value)
        }
    } catch (timeout: ComposeTimeoutException) {
        fail("$what: ${vm.state.value}")
    }

    @Test
    fun theBubbleOpensTheMiniWindowOnTheUsersTableAndItsChatSends() = runBlocking<Unit> {
        api.signInAs("10001", printed)
        // The returned table is kept so its roundId can be matched against the mini window's state
        // later.
        val table = api.gameAction(GameKind.SHOWHAND, "start", 100)

        // With overlay permission granted, the long press starts the overlay service directly.
        ShadowSettings.setCanDrawOverlays(true)
        // From the app: a long press on the floating mini app's bubble starts the system overlay and sends the app to
        // the background; once the user comes back to the app, the overlay ends.
        ActivityScenario.launch(MainActivity::class.java).use {
            // The bubble is matched as a node that has a long-click action but no text; onLast
            // picks the last match if there are several.
            val bubble = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
            compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); compose.onAllNodes(bubble).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(bubble).onLast().performTouchInput { longClick() }
            // All started services are drained into a list, because other services may have
            // started before the overlay one.
            val started = generateSequence { shadowOf(app).nextStartedService }.mapNotNull { it.component?.className }.toList()
            assertTrue(started.toString(), MiniAppOverlayService::class.java.name in started)
            it.onActivity { activity -> assertTrue(shadowOf(activity).isTaskMovedToBack) }
            // CREATED and then RESUMED acts as the user returning to the app, which must stop the
            // overlay service.
            it.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            assertEquals(MiniAppOverlayService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        }
        // Cleared so that nextStartedActivity below returns only the activity started by the
        // bubble tap.
        shadowOf(app).clearNextStartedActivities()
        val service = Robolectric.buildService(MiniAppOverlayService::class.java).create().startCommand(0, 1).get()
        // The overlay adds exactly one view to the window manager, and single() fails otherwise; a
        // down and an up 60 ms apart at the same point make a tap.
        val bubble = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.single()
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 10f, 10f, 0))
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MiniAppPipActivity::class.java.name, open.component?.className)
        assertTrue(open.getBooleanExtra(MiniAppPipActivity.EXTRA_AUTO_ENTER_PIP, false))

        ActivityScenario.launch<MiniAppPipActivity>(open).use { scenario ->
            lateinit var vm: PortalViewModel
            // The ViewModel is fetched from the activity's own store, so this is the same instance
            // the mini window's UI updates.
            scenario.onActivity { vm = ViewModelProvider(it)[PortalViewModel::class.java] }
            // The restored session finds the table the user sits at and shows it in the games section.
            await("table", vm) { it.game?.roundId == table.roundId }
            assertEquals(GameKind.SHOWHAND, vm.state.value.selectedGame)

            compose.onNodeWithText("聊天").performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("小窗发言")
            compose.onNodeWithText("发送").performClick()
            await("sent", vm) { chat -> chat.chat.messages.any { it.text == "小窗发言" && it.isSelf } }
            // The message is also read back through the API, which shows the server received it
            // and not just the local state.
            assertEquals("小窗发言", api.chat(0).messages.last().text)
        }
        // The service was built outside any scenario, so the test destroys it itself.
        service.onDestroy()
    }

    @Test
    @Config(qualifiers = "w800dp-h1600dp")
    fun theInAppMiniWindowMovesAndResizesByItsHandles() = runBlocking<Unit> {
        api.signInAs("10001", printed)
        // The bubble opens the window on the table the user sits at.
        api.gameAction(GameKind.SHOWHAND, "start", 100)
        ActivityScenario.launch(MainActivity::class.java).use {
            val bubble = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
            compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); compose.onAllNodes(bubble).fetchSemanticsNodes().isNotEmpty() }
            // A plain click, unlike the long press in the other test, opens the window inside the
            // app instead of the system overlay.
            compose.onAllNodes(bubble).onLast().performClick()
            compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); compose.onAllNodesWithText("HDSky 小程序").fetchSemanticsNodes().isNotEmpty() }
            val title = compose.onNodeWithText("HDSky 小程序")
            val left = title.fetchSemanticsNode().positionInRoot.x
            title.performTouchInput { down(center); moveBy(Offset(-200f, 40f)); up() }
            compose.waitForIdle()
            // The width is read after the move but before the resize, so it is the baseline for
            // the check at the end.
            val width = loadMiniAppPanelWidth(app)
            compose.onNodeWithText("↘").performTouchInput { down(center); moveBy(Offset(80f, 80f)); up() }
            compose.waitForIdle()
            // The resize handle must not shift the window's left edge, which stays where the drag
            // put it, to within 2 px.
            assertEquals(left - 200f, compose.onNodeWithText("HDSky 小程序").fetchSemanticsNode().positionInRoot.x, 2f)
            // If the saved width read earlier is not finite, the new width is compared against 300
            // instead.
            assertTrue("$width", loadMiniAppPanelWidth(app) > width.takeIf { it.isFinite() } ?: 300f)
        }
    }
}
