/*
 * Gives the Cast framework its settings, which include a media notification with rewind,
 * play/pause, forward and stop-casting buttons. Tapping the notification opens
 * HDSkyCastExpandedControlsActivity, which is also used as the expanded controller. The objects
 * are built from the inside out: the notification options go into the media options, and those go
 * into the cast options. The framework calls getCastOptions when it starts.
 */
package de.brasatra.hdsky.cast

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.LaunchOptions
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.gms.cast.framework.media.NotificationOptions

/**
 * Cast 配置 Provider。
 *
 * 当前使用 Google Cast Default Media Receiver。
 */
class HDSkyCastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        val controls = listOf(
            MediaIntentReceiver.ACTION_REWIND,
            MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
            MediaIntentReceiver.ACTION_FORWARD,
            MediaIntentReceiver.ACTION_STOP_CASTING
        )
        // These are indexes into controls for the compact notification view, so 1 and 2 pick
        // ACTION_TOGGLE_PLAYBACK and ACTION_FORWARD.
        val notificationActions = intArrayOf(1, 2)
        val notificationOptions = NotificationOptions.Builder()
            .setActions(controls, notificationActions)
            .setTargetActivityClassName(HDSkyCastExpandedControlsActivity::class.java.name)
            .build()

        val mediaOptions = CastMediaOptions.Builder()
            .setNotificationOptions(notificationOptions)
            .setExpandedControllerActivityClassName(HDSkyCastExpandedControlsActivity::class.java.name)
            .build()

        // 未绑定自定义 Receiver Application ID。
        val applicationId = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID
        // Besides the receiver ID, this turns on Android-receiver compatibility at launch and
        // allows remote-to-local session transfer.
        return CastOptions.Builder()
            .setReceiverApplicationId(applicationId)
            .setLaunchOptions(LaunchOptions.Builder().setAndroidReceiverCompatible(true).build())
            .setRemoteToLocalEnabled(true)
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    /**
     * Returning null adds no session providers beyond the Cast one.
     */
    override fun getAdditionalSessionProviders(appContext: Context): MutableList<SessionProvider>? = null
}
