/*
 * Runs a media3 MediaSessionService that owns one ExoPlayer and one MediaSession for music
 * playback. onCreate builds both and sets the notification icon and the activity a tap opens.
 * onGetSession hands that single session to every controller that connects. onDestroy releases the
 * player, then the session, and clears the field, so onGetSession returns null afterwards.
 */
package de.brasatra.hdsky.media

import android.app.PendingIntent
import android.content.Intent

import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import de.brasatra.hdsky.EXTRA_OPEN_MUSIC
import de.brasatra.hdsky.R

@OptIn(UnstableApi::class)
class EmbyMusicPlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider(this).apply {
                setSmallIcon(R.drawable.ic_launcher_hds)
            },
        )

        val player = ExoPlayer.Builder(this).build().apply {
            // The second argument, true, lets ExoPlayer request and manage audio focus itself.
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            // Pauses playback when audio output becomes noisy, such as when headphones are
            // unplugged.
            setHandleAudioBecomingNoisy(true)
        }

        val openAppIntent = Intent().setClassName(this, "de.brasatra.hdsky.MainActivity").apply {
            // With CLEAR_TOP and SINGLE_TOP, a running MainActivity receives this intent instead
            // of a new instance being stacked on top.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_MUSIC, true)
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with this request
        // code; FLAG_IMMUTABLE stops senders from altering the intent.
        val sessionActivity = PendingIntent.getActivity(
            this,
            SESSION_ACTIVITY_REQUEST_CODE,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        mediaSession = MediaSession.Builder(this, player)
            .setId(SESSION_ID)
            .setSessionActivity(sessionActivity)
            .setPeriodicPositionUpdateEnabled(true)
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    override fun onDestroy() {
        mediaSession?.run {
            // The player is released on its own because releasing the session does not release the
            // player it was built with.
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }

    private companion object {
        const val SESSION_ID = "hdsky-emby-music"
        const val SESSION_ACTIVITY_REQUEST_CODE = 7103
    }
}
