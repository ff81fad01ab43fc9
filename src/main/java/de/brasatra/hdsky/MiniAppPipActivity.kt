/*
 * Hosts the mini-app screen in an activity that can shrink into a picture-in-picture window,
 * forwarding the screen's callbacks to the shared view model or to its own close and open-main
 * handlers. Launches through createIntent carry a flag that onCreate or onNewIntent stores, and
 * onPostResume consumes it once to request picture-in-picture. Entering or leaving that mode, and
 * destruction, toggle the overlay service's icon, so the icon stays hidden while the small window
 * shows and returns afterwards.
 */
package de.brasatra.hdsky

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import de.brasatra.hdsky.ui.HDSkyTheme
import de.brasatra.hdsky.ui.MiniAppPipScreen
import de.brasatra.hdsky.ui.PortalViewModel
import de.brasatra.hdsky.ui.loadMiniAppOpacity

class MiniAppPipActivity : ComponentActivity() {
    private val viewModel: PortalViewModel by viewModels()
    /**
     * One-shot request. It is cleared before the attempt, so a later resume re-enters
     * picture-in-picture only if a new intent sets it again.
     */
    private var autoEnterPip = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        autoEnterPip = intent.getBooleanExtra(EXTRA_AUTO_ENTER_PIP, false)
        setContent {
            val state by viewModel.state.collectAsState()
            val context = LocalContext.current
            HDSkyTheme {
                // Panel opacity is reread on each recomposition. onPrepareMiniApp passes the
                // resolved value on only when it is non-null, so the screen's callback never
                // receives null.
                MiniAppPipScreen(
                    state = state,
                    panelOpacity = loadMiniAppOpacity(context),
                    onClose = ::finishAndRemoveTask,
                    onOpenMain = ::openMainApp,
                    onSelectGame = viewModel::selectMiniGame,
                    onGameAction = viewModel::gameAction,
                    onHorseAction = viewModel::horseAction,
                    onHorseRaceAction = viewModel::horseRaceAction,
                    onDraftChange = viewModel::setChatDraft,
                    onSendChat = viewModel::sendChat,
                    onConsumeRandomDropNotice = viewModel::consumeRandomDropNotice,
                    onReplyChat = viewModel::setChatReplyTarget,
                    onCancelReply = viewModel::clearChatReplyTarget,
                    onChatPollingChanged = viewModel::setMiniChatPolling,
                    onPrepareMiniApp = { kind, onResolved -> viewModel.prepareMiniApp(kind) { it?.let(onResolved) } },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent == null) return
        // Replacing the stored intent keeps later reads of the activity's intent in step with the
        // newest extras.
        setIntent(intent)
        autoEnterPip = intent.getBooleanExtra(EXTRA_AUTO_ENTER_PIP, false)
    }

    override fun onPostResume() {
        super.onPostResume()
        if (autoEnterPip && !isInPictureInPictureMode) {
            autoEnterPip = false
            // Posting defers the request until the resume pass has finished. The icon is hidden
            // first and shown again if entry returns false or throws, because runCatching turns an
            // exception into false.
            window.decorView.post {
                MiniAppOverlayService.setIconVisible(this, false)
                val entered = runCatching { enterPictureInPictureMode(pipParams()) }.getOrDefault(false)
                if (!entered) {
                    MiniAppOverlayService.setIconVisible(this, true)
                }
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            MiniAppOverlayService.setIconVisible(this, false)
        } else {
            MiniAppOverlayService.setIconVisible(this, true)
            // Posted so the focus request runs after the window has been restored to full size.
            window.decorView.post { requestFocus() }
        }
    }

    private fun openMainApp() {
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task instead of stacking
        // a new one.
        finish()
        startActivity(Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        })
    }

    override fun onDestroy() {
        // Restores the icon even if the activity is destroyed while still in picture-in-picture.
        MiniAppOverlayService.setIconVisible(this, true)
        super.onDestroy()
    }

    private fun requestFocus() {
        window.decorView.isFocusableInTouchMode = true
        window.decorView.requestFocus()
    }

    /**
     * Fixed 4:5 ratio, 4 wide by 5 high, so the window is portrait.
     */
    private fun pipParams(): PictureInPictureParams {
        return PictureInPictureParams.Builder()
            .setAspectRatio(Rational(4, 5))
            .build()
    }

    companion object {
        const val EXTRA_AUTO_ENTER_PIP = "auto_enter_mini_pip"

        fun createIntent(context: Context, autoEnterPip: Boolean): Intent {
            return Intent(context, MiniAppPipActivity::class.java).apply {
                putExtra(EXTRA_AUTO_ENTER_PIP, autoEnterPip)
                // NEW_TASK allows launching from a non-activity context. SINGLE_TOP with CLEAR_TOP
                // routes to an existing instance through onNewIntent.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
    }
}
