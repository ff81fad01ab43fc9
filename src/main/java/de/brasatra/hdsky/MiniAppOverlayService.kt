package de.brasatra.hdsky

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

/**
 * Keeps the mini app's bubble above other apps (it needs the overlay permission). A tap opens the
 * picture-in-picture mini window (MiniAppPipActivity), a long press returns to the main app, and a
 * drag moves the bubble.
 */
class MiniAppOverlayService : Service() {
    private var windowManager: WindowManager? = null
    private var bubble: MovableOverlayView? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!Settings.canDrawOverlays(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (bubble == null) showBubble()
        return START_STICKY
    }

    override fun onDestroy() {
        bubble?.let { view -> runCatching { windowManager?.removeView(view) } }
        bubble = null
        if (running === this) running = null
        super.onDestroy()
    }

    private fun showBubble() {
        val manager = getSystemService(WindowManager::class.java)!!
        val size = (BUBBLE_DP * resources.displayMetrics.density).toInt()
        val params = WindowManager.LayoutParams(
            size,
            size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = 0
            y = resources.displayMetrics.heightPixels / 3
        }
        var startX = 0
        var startY = 0
        val view = MovableOverlayView(
            context = this,
            onDragStart = {
                startX = params.x
                startY = params.y
            },
            onDrag = { dx, dy ->
                params.x = (startX + dx).toInt().coerceAtLeast(0)
                params.y = (startY + dy).toInt().coerceAtLeast(0)
                bubble?.let { runCatching { manager.updateViewLayout(it, params) } }
            },
            onClickAction = {
                startActivity(MiniAppPipActivity.createIntent(this, autoEnterPip = true))
            },
            onLongPressAction = {
                startActivity(
                    Intent(this, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    ),
                )
            },
        )
        view.contentDescription = "\u5c0f\u7a97\u53e3"
        view.addView(
            TextView(this).apply {
                text = "\u5c0f\u7a97"
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(BUBBLE_COLOR)
                }
            },
        )
        manager.addView(view, params)
        windowManager = manager
        bubble = view
        running = this
    }

    companion object {
        private const val BUBBLE_DP = 56
        private const val BUBBLE_COLOR = 0xE6C9A227.toInt()

        @Volatile
        private var running: MiniAppOverlayService? = null

        fun start(context: Context) {
            context.startService(Intent(context, MiniAppOverlayService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MiniAppOverlayService::class.java))
        }

        /** Hides the bubble while the mini window is in PiP; does nothing when the overlay is off. */
        fun setIconVisible(context: Context, visible: Boolean) {
            val service = running ?: return
            service.bubble?.post { service.bubble?.visibility = if (visible) View.VISIBLE else View.GONE }
        }
    }
}
