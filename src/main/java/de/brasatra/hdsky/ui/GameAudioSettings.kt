/*
 * Keeps the game voice flag in private shared preferences, and calls the registered stop listeners
 * only when voice is switched off.
 */
package de.brasatra.hdsky.ui

import android.content.Context

import java.util.concurrent.CopyOnWriteArraySet

object GameAudioSettings {
    private const val PREFERENCES = "game_audio_settings"
    private const val KEY_VOICE_ENABLED = "game_voice_enabled"
    /**
     * The copy-on-write set lets listeners be added or removed while setVoiceEnabled iterates, and
     * a listener registered twice is kept once.
     */
    private val stopListeners = CopyOnWriteArraySet<() -> Unit>()

    /**
     * Voice counts as enabled when nothing is stored yet.
     */
    fun isVoiceEnabled(context: Context): Boolean = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .getBoolean(KEY_VOICE_ENABLED, true)

    fun setVoiceEnabled(context: Context, enabled: Boolean) {
        context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_VOICE_ENABLED, enabled)
            .apply()
        if (!enabled) {
            // runCatching keeps one failing listener from stopping the rest.
            stopListeners.forEach { runCatching { it() } }
        }
    }

    internal fun registerStopListener(listener: () -> Unit) {
        stopListeners += listener
    }

    internal fun unregisterStopListener(listener: () -> Unit) {
        stopListeners -= listener
    }
}
