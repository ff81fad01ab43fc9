/*
 * Plays spoken cues for a Zhajinhua table, preferring bundled raw audio clips and falling back to
 * Simplified Chinese text-to-speech. Each public call first checks the voice setting and then
 * resolves clip resource ids. If clips are found, speech is stopped and the clips play one after
 * another from a queue, each with its own MediaPlayer; otherwise the text goes to the speech
 * engine, held in pendingText until initialisation completes. A listener registered with
 * GameAudioSettings stops everything, and close must be called to unregister it and shut the
 * engine down.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import de.brasatra.hdsky.ui.GameAudioSettings
import java.util.ArrayDeque
import java.util.Locale

class ZhajinhuaSpeech(context: Context) : TextToSpeech.OnInitListener {
    private val appContext = context.applicationContext
    /**
     * Passing this as the listener means onInit arrives later; until then ready is false and text
     * waits in pendingText.
     */
    private val textToSpeech = TextToSpeech(context.applicationContext, this)
    private var ready = false
    /**
     * Holds only the latest text, so a newer request before init replaces an older one.
     */
    private var pendingText: String? = null
    private var audioPlayer: MediaPlayer? = null
    /**
     * Raw resource ids still to play, in order; the head is removed as each clip is created.
     */
    private val audioQueue = ArrayDeque<Int>()
    /**
     * Kept in a field so the same function reference can be unregistered in close.
     */
    private val stopListener: () -> Unit = { stopPlayback() }

    init {
        GameAudioSettings.registerStopListener(stopListener)
    }

    override fun onInit(status: Int) {
        // Only missing-data and not-supported results count as failure; any other language result
        // leaves the engine ready.
        ready = status == TextToSpeech.SUCCESS &&
            textToSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE).let { result ->
                result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED
            }
        if (ready && GameAudioSettings.isVoiceEnabled(appContext)) {
            val text = pendingText
            if (text != null) {
                speakNow(text)
            }
            // If init failed or voice is off, pendingText is left untouched here.
            pendingText = null
        }
    }

    fun announce(hand: String, handStatus: String) {
        if (!GameAudioSettings.isVoiceEnabled(appContext)) {
            stopPlayback()
            return
        }
        val audioKeys = zhajinhuaAudioKeys(hand, handStatus)
        // getIdentifier yields 0 for a missing resource, so zero ids are dropped and the size
        // comparison below detects any gap.
        val audioIds = audioKeys.mapNotNull { audioKey -> resourceId(audioKey).takeIf { id -> id != 0 } }
        // Clips are used only if every key resolved; for example, three keys with one missing give
        // two ids, so the whole announcement is spoken as text instead.
        if (audioKeys.isNotEmpty() && audioIds.size == audioKeys.size) {
            pendingText = null
            textToSpeech.stop()
            playAudioQueue(audioIds)
            return
        }
        speakText(zhajinhuaAnnouncement(hand, handStatus))
    }

    fun speakAction(action: String, foldConfirm: Boolean = false) {
        if (!GameAudioSettings.isVoiceEnabled(appContext)) {
            stopPlayback()
            return
        }
        // An unknown action maps to an empty key, which resolves to 0; the empty fallback text is
        // then ignored by speakText, so nothing plays.
        val audioKey = when (action) {
            "join" -> "action_join"
            "open" -> "action_open"
            "peek" -> "action_peek"
            "call" -> "action_call"
            "raise" -> "action_raise"
            "fold" -> if (foldConfirm) "action_fold_confirm" else "action_fold"
            "showdown" -> "action_showdown"
            else -> ""
        }
        if (!playAudioKey(audioKey)) {
            speakText(
                when (action) {
                    "join" -> "报名参战"
                    "open" -> "发起比牌"
                    "peek" -> "看牌"
                    "call" -> "跟注"
                    "raise" -> "追加"
                    "fold" -> if (foldConfirm) "确认弃牌" else "弃牌"
                    "showdown" -> "应战开牌"
                    else -> ""
                },
            )
        }
    }

    fun playCloudLine(audioKey: String, fallbackText: String = "") {
        if (!GameAudioSettings.isVoiceEnabled(appContext)) {
            stopPlayback()
            return
        }
        if (!playAudioKey(audioKey)) {
            // A blank fallbackText means a missing clip stays silent.
            speakText(fallbackText)
        }
    }

    fun close() {
        GameAudioSettings.unregisterStopListener(stopListener)
        stopPlayback()
        textToSpeech.shutdown()
    }

    private fun stopPlayback() {
        pendingText = null
        audioQueue.clear()
        audioPlayer?.let { player ->
            runCatching { player.stop() }
        }
        audioPlayer?.release()
        audioPlayer = null
        runCatching { textToSpeech.stop() }
    }

    /**
     * Any current player is stopped and released before the first new clip starts, so two clips
     * never overlap.
     */
    private fun playAudioQueue(ids: List<Int>) {
        audioQueue.clear()
        audioQueue.addAll(ids)
        audioPlayer?.let { player ->
            runCatching { player.stop() }
        }
        audioPlayer?.release()
        audioPlayer = null
        playNextAudio()
    }

    private fun playAudioKey(audioKey: String): Boolean {
        val resId = resourceId(audioKey)
        if (resId == 0) {
            return false
        }
        // Clearing pending text and stopping speech keeps a late onInit or earlier utterance from
        // talking over the clip.
        pendingText = null
        textToSpeech.stop()
        playAudioQueue(listOf(resId))
        return true
    }

    private fun resourceId(audioKey: String): Int {
        if (audioKey.isBlank()) {
            return 0
        }
        // For example, key "action_call" looks up raw resource "zhajinhua_action_call".
        val resourceName = "zhajinhua_$audioKey"
        return appContext.resources.getIdentifier(resourceName, "raw", appContext.packageName)
    }

    private fun playNextAudio() {
        // Rechecked before each clip, so switching voice off mid-sequence drops the rest.
        if (!GameAudioSettings.isVoiceEnabled(appContext)) {
            audioQueue.clear()
            return
        }
        val nextId = audioQueue.pollFirst() ?: return
        val player = runCatching {
            MediaPlayer.create(
                appContext,
                nextId,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
                AudioManager.AUDIO_SESSION_ID_GENERATE,
            )
        }.getOrNull()
        // A clip that cannot be created is skipped and the next id is tried; each consecutive
        // failure adds one level of recursion.
        if (player == null) {
            playNextAudio()
            return
        }
        audioPlayer = player
        runCatching {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
        }
        player.setOnCompletionListener { currentPlayer ->
            currentPlayer.release()
            // After playAudioQueue or stopPlayback has replaced the player, a late callback from
            // the old one must not clear the new field.
            if (audioPlayer === currentPlayer) {
                audioPlayer = null
            }
            // Completion drives the sequence: each finished clip starts the next queued id.
            playNextAudio()
        }
        player.setOnErrorListener { currentPlayer, _, _ ->
            currentPlayer.release()
            if (audioPlayer === currentPlayer) {
                audioPlayer = null
            }
            playNextAudio()
            // Returning true marks the error as handled, so the completion listener is not also
            // invoked for it.
            true
        }
        // If start throws, the clip is released and skipped just like a failed create.
        runCatching { player.start() }
            .onFailure {
                player.release()
                if (audioPlayer === player) {
                    audioPlayer = null
                }
                playNextAudio()
            }
    }

    private fun speakText(text: String) {
        if (text.isBlank() || !GameAudioSettings.isVoiceEnabled(appContext)) {
            return
        }
        // Before the engine is ready, the text waits and onInit speaks it.
        if (ready) {
            speakNow(text)
        } else {
            pendingText = text
        }
    }

    private fun speakNow(text: String) {
        if (!GameAudioSettings.isVoiceEnabled(appContext)) {
            return
        }
        textToSpeech.stop()
        // QUEUE_FLUSH drops anything still queued in the engine; every utterance uses the same id.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "zhajinhua-hand")
    }
}
