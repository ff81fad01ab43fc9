/*
 * Drives the profile page's update section end to end inside a Compose test rule: it renders
 * ApplicationUpdateSection with a real UpdateViewModel, taps the manual-check entry and waits for
 * the dialog to reach its error state. The init block points the manifest endpoint at the local
 * update server and records a successful check an hour earlier, so only the tap starts a check.
 * The refusal text asserted here is the same one UpdateCheckTest expects from the view model.
 */
package de.brasatra.hdsky.update

import android.app.Application
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.ui.update.ApplicationUpdateSection
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.update.UpdateServerStub

/** P11 from the profile page's update section: a manual check against the stand-in is refused, and the dialog says why. */
@RunWith(RobolectricTestRunner::class)
class ApplicationUpdateSectionTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Serves the manifest files under stubs/update for the whole test.
     */
    private val server = UpdateServerStub(File("stubs/update")).start()

    init {
        System.setProperty("hdsky.endpoint.update-manifest", server.manifestUrl)
        // Checked an hour ago: the section's automatic check waits a day.
        app.getSharedPreferences("hdsky_update_check", Context.MODE_PRIVATE).edit()
            .putLong("last_success_at", System.currentTimeMillis() - 60 * 60_000L).commit()
    }

    @After
    fun tearDown() {
        server.stop()
        // Cleared so later test classes do not reach a server that has stopped.
        System.clearProperty("hdsky.endpoint.update-manifest")
    }

    @Test
    fun manualCheckFromTheSectionShowsTheRefusalInTheDialog() {
        compose.setContent { Column { ApplicationUpdateSection(UpdateViewModel(app)) } }
        compose.onNodeWithText("从官方客户端页面获取 TV 更新").assertExists()
        // Fires the node's OnClick semantics action directly instead of simulating a touch.
        compose.onNodeWithText("从官方客户端页面获取 TV 更新").performSemanticsAction(SemanticsActions.OnClick)
        // The retry button appears only once the check has finished and failed, so its presence
        // marks the end of the check; the wait gives up after ten seconds.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("重试").fetchSemanticsNodes().isNotEmpty() }
        // Indexed because the refusal text may appear in more than one node.
        compose.onAllNodesWithText("更新清单签名验证失败")[0].assertExists()
    }
}
