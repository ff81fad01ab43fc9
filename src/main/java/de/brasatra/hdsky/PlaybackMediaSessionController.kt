/*
 * Keeps one media session and one media-style notification in step with the latest
 * PlaybackSessionState. Each update activates the session, rewrites its metadata and playback
 * state and reposts the notification. clear deactivates the session and cancels the notification,
 * and release also frees the session. The session callback sends commands to PlaybackCommandBus
 * directly, while the notification buttons reach it through PlaybackActionReceiver broadcasts.
 */
package de.brasatra.hdsky

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.SystemClock

/**
 * Publishes Emby playback to Android's framework media session and a media
 * notification. Transport commands are forwarded to [PlaybackCommandBus]
 * while a playback state is set.
 */
class PlaybackMediaSessionController(private val context: Context) {
    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!
    private val mediaSession = MediaSession(context, SESSION_TAG)
    /**
     * Non-null from update until clear; dispatch checks it, so session callbacks do nothing while
     * no playback state is set.
     */
    private var current: PlaybackSessionState? = null
    /**
     * Set only after notify succeeds, so clear cancels only a notification that was actually
     * posted.
     */
    private var notificationPosted = false

    init {
        createChannel()
        // Play and pause both map to the same toggle, so the bus never sees a distinct play or
        // pause; only onSeekTo carries a position.
        mediaSession.setCallback(object : MediaSession.Callback() {
            override fun onPlay() = dispatch(PlaybackCommand.TOGGLE_PLAYBACK)
            override fun onPause() = dispatch(PlaybackCommand.TOGGLE_PLAYBACK)
            override fun onFastForward() = dispatch(PlaybackCommand.SEEK_FORWARD)
            override fun onRewind() = dispatch(PlaybackCommand.SEEK_BACK)
            override fun onSkipToNext() = dispatch(PlaybackCommand.NEXT)
            override fun onSkipToPrevious() = dispatch(PlaybackCommand.PREVIOUS)
            override fun onSeekTo(pos: Long) = dispatch(PlaybackCommand.SEEK_TO, pos)
        })
        mediaSession.setFlags(
            MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
        )
        mediaSession.isActive = false
    }

    fun update(state: PlaybackSessionState) {
        current = state
        mediaSession.isActive = true
        mediaSession.setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, state.item.name)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Emby")
                .putLong(
                    MediaMetadata.METADATA_KEY_DURATION,
                    state.durationMs.coerceAtLeast(0L)
                )
                .build()
        )
        // The framework extrapolates the shown position from positionMs, the rate and the
        // elapsedRealtime stamp; for example, 60000 at rate 1.5 reads as 63000 two seconds later.
        // Negative positions become 0, and a rate of 3.0 is reported as 2.0.
        mediaSession.setPlaybackState(
            PlaybackState.Builder()
                .setActions(PLAYBACK_ACTIONS)
                .setState(
                    if (state.isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                    state.positionMs.coerceAtLeast(0L),
                    state.playbackRate.coerceIn(0.5f, 2.0f),
                    SystemClock.elapsedRealtime()
                )
                .setBufferedPosition(0L)
                .build()
        )
        postNotification(state)
    }

    /**
     * Can be called repeatedly; runCatching swallows any failure from cancel, and the flag is
     * reset either way.
     */
    fun clear() {
        current = null
        mediaSession.isActive = false
        if (notificationPosted) {
            runCatching { notificationManager.cancel(NOTIFICATION_ID) }
        }
        notificationPosted = false
    }

    fun release() {
        clear()
        mediaSession.release()
    }

    private fun dispatch(command: PlaybackCommand, positionMs: Long = 0L) {
        // Commands that arrive after clear stop here and never reach the bus.
        if (current != null) PlaybackCommandBus.dispatch(command, positionMs)
    }

    /**
     * Posting under a fixed id replaces the previous notification, and setOnlyAlertOnce keeps
     * those reposts silent. setOngoing makes it non-dismissable only while playing. The compact
     * view shows action index 1, the toggle.
     */
    private fun postNotification(state: PlaybackSessionState) {
        val isPlaying = state.isPlaying
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(
                if (isPlaying) android.R.drawable.ic_media_play
                else android.R.drawable.ic_media_pause
            )
            .setContentTitle(state.item.name)
            .setContentText(if (isPlaying) "Emby · 正在播放" else "Emby · 已暂停")
            .setContentIntent(contentIntent())
            .setOngoing(isPlaying)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(
                android.R.drawable.ic_media_previous,
                "上一集",
                commandIntent(ACTION_PLAYBACK_PREVIOUS)
            )
            .addAction(
                if (isPlaying) android.R.drawable.ic_media_pause
                else android.R.drawable.ic_media_play,
                if (isPlaying) "暂停" else "播放",
                commandIntent(ACTION_PLAYBACK_TOGGLE)
            )
            .addAction(
                android.R.drawable.ic_media_next,
                "下一集",
                commandIntent(ACTION_PLAYBACK_NEXT)
            )
            .setStyle(
                Notification.MediaStyle()
                    .setMediaSession(mediaSession.sessionToken)
                    .setShowActionsInCompactView(1)
            )
            .build()
        // A failure from notify is swallowed and leaves notificationPosted as it was.
        runCatching { notificationManager.notify(NOTIFICATION_ID, notification) }
            .onSuccess { notificationPosted = true }
    }

    /**
     * SINGLE_TOP reuses a TvMainActivity already at the top of its task instead of stacking a new
     * one. UPDATE_CURRENT refreshes a pending intent already held under this request code.
     */
    private fun contentIntent(): PendingIntent =
        PendingIntent.getActivity(
            context,
            CONTENT_REQUEST_CODE,
            Intent(context, TvMainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /**
     * The action's hash serves as the request code, one per button, and the explicit component
     * delivers the broadcast to PlaybackActionReceiver.
     */
    private fun commandIntent(action: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            action.hashCode(),
            Intent(context, PlaybackActionReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /**
     * Creating an existing channel again keeps the user's settings, so running this on every
     * construction is harmless; low importance keeps it silent.
     */
    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "观影播放",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Emby 播放控制"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    private companion object {
        const val CHANNEL_ID = "emby_playback"
        const val NOTIFICATION_ID = 4102
        const val CONTENT_REQUEST_CODE = 4103
        const val SESSION_TAG = "HDSkyEmbyPlayback"
        /**
         * Transport actions the session advertises to controllers; they decide which of the
         * callbacks registered in init can be triggered.
         */
        const val PLAYBACK_ACTIONS =
            PlaybackState.ACTION_PLAY or
                PlaybackState.ACTION_PAUSE or
                PlaybackState.ACTION_PLAY_PAUSE or
                PlaybackState.ACTION_REWIND or
                PlaybackState.ACTION_FAST_FORWARD or
                PlaybackState.ACTION_SKIP_TO_NEXT or
                PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                PlaybackState.ACTION_SEEK_TO
    }
}
