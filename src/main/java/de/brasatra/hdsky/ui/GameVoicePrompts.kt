/*
 * Plays short spoken prompts from raw resources through one shared MediaPlayer, one prompt at a
 * time. Every change to the player is posted to the main-looper handler, so starts, stops and
 * releases run in order on one thread. Completion, error and the stop listener registered with
 * GameAudioSettings each release it.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

import de.brasatra.hdsky.model.GameKind

object GameVoicePrompts {
    private var player: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept in a field so the same lambda instance is registered and stays referenced.
     */
    private val stopListener: () -> Unit = { stop() }

    init {
        GameAudioSettings.registerStopListener(stopListener)
    }

    /**
     * General game sounds use assistance-sonification usage, unlike turn prompts.
     */
    fun play(context: Context, key: String) {
        if (!GameAudioSettings.isVoiceEnabled(context)) return
        playWithUsage(context, key, AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
    }

    // 轮到自己行动时的播报，按通知事件的音频用途播放。
    fun playTurn(context: Context, kind: GameKind) {
        if (!GameAudioSettings.isVoiceEnabled(context)) return
        val key = when (kind) {
            GameKind.ZHAJINHUA -> "turn_zhajinhua"
            GameKind.SHOWHAND -> "turn_showhand"
            GameKind.TENHALF -> "turn_tenhalf"
            else -> ""
        }
        playWithUsage(context, key, AudioAttributes.USAGE_NOTIFICATION_EVENT)
    }

    private fun playWithUsage(context: Context, key: String, usage: Int) {
        // A blank key, as gameVoiceKey returns for unmapped actions, ends the call here.
        if (key.isBlank() || !GameAudioSettings.isVoiceEnabled(context)) return
        handler.post {
            val appContext = context.applicationContext
            // Checked again inside the post because the setting may change before the post runs.
            if (!GameAudioSettings.isVoiceEnabled(appContext)) return@post
            // 优先使用 portal_* 资源，找不到时回退到 zhajinhua_*。
            val resourceId = appContext.resources.getIdentifier(
                "portal_$key",
                "raw",
                appContext.packageName
            ).takeIf { it != 0 } ?: appContext.resources.getIdentifier(
                "zhajinhua_$key",
                "raw",
                appContext.packageName
            ).takeIf { it != 0 }
            // getIdentifier returns 0 for a missing name, which takeIf turns into null; if neither
            // the portal_ nor the zhajinhua_ name exists, nothing plays and the current prompt
            // keeps going.
            if (resourceId == null) return@post
            // Releasing the previous player first means a newer prompt cuts off an older one.
            releaseCurrentPlayer()
            // Attributes set after create, which prepares the player, would not apply.
            val created = MediaPlayer.create(
                appContext,
                resourceId,
                AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                AudioManager.AUDIO_SESSION_ID_GENERATE,
            )
            created?.apply {
                setOnCompletionListener { completed -> releasePlayer(completed) }
                // Returning true marks the error handled, so the completion listener is not called
                // afterwards.
                setOnErrorListener { failed, _, _ ->
                    releasePlayer(failed)
                    true
                }
            }
            // MediaPlayer.create returns null on failure, hence the safe calls.
            runCatching { created?.start() }
                .onFailure { created?.let(::releasePlayer) }
            player = created
        }
    }

    fun stop() { handler.post { releaseCurrentPlayer() } }

    private fun releaseCurrentPlayer() {
        val current = player ?: return
        player = null
        runCatching { current.stop() }
        current.release()
    }

    /**
     * The identity check keeps a late callback from an older player from clearing a newer one now
     * held in player.
     */
    private fun releasePlayer(target: MediaPlayer) {
        target.release()
        if (player === target) player = null
    }
}
