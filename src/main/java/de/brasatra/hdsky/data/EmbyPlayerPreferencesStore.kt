/*
 * Maps EmbyPlayerPreferences to and from SharedPreferences under fixed keys. load reads each key
 * with a default and clamps every numeric value into a fixed range, so out-of-range stored values
 * are corrected on read. persist writes all fields in one editor. The subtitle scale moves from a
 * legacy key to a versioned one, and both it and the cache size pass through shared normalisers on
 * read and write.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences
import de.brasatra.hdsky.media.normalizePlaybackCacheSizeMb
import de.brasatra.hdsky.model.EmbyPlayerPreferences

/**
 * Keeps no cached copy: every load rereads SharedPreferences, so values written under the same
 * keys show up on the next call.
 */
internal class EmbyPlayerPreferencesStore(
    private val preferences: SharedPreferences
) {
    /**
     * Builds a fresh model per call. A getter's default covers a missing key, and coerceIn pulls
     * stored values into range: a seek step of 90 loads as 60, and a controls delay of 1 loads as
     * 2. Float fields first turn NaN and infinity into their default, because coerceIn would let
     * NaN through.
     */
    fun load(): EmbyPlayerPreferences = EmbyPlayerPreferences(
        subtitleScale = loadSubtitleScale(),
        subtitleMargin = preferences.getInt(KEY_SUBTITLE_MARGIN, 0).coerceIn(-100, 300),
        subtitleDelayMs = preferences.getLong(KEY_SUBTITLE_DELAY, 0L).coerceIn(-10_000L, 10_000L),
        subtitleBackground = preferences.getBoolean(KEY_SUBTITLE_BACKGROUND, false),
        hdrSubtitleAutomatic = preferences.getBoolean("hdr_subtitle_automatic", true),
        hdrSubtitleGain = preferences.getFloat("hdr_subtitle_gain", 1.5f).takeIf {
            // Example: a stored 5.0 becomes 3.0, and a stored NaN becomes 1.5.
            !it.isNaN() && !it.isInfinite()
        }?.coerceIn(1f, 3f) ?: 1.5f,
        audioDelayMs = preferences.getLong(KEY_AUDIO_DELAY, 0L).coerceIn(-5_000L, 5_000L),
        autoNextEpisode = preferences.getBoolean(KEY_AUTO_NEXT, true),
        autoSkipIntro = preferences.getBoolean(KEY_AUTO_SKIP_INTRO, false),
        matchContentFrameRate = preferences.getBoolean(KEY_MATCH_FRAME_RATE, true),
        playbackCacheEnabled = preferences.getBoolean(KEY_PLAYBACK_CACHE_ENABLED, true),
        playbackCacheSizeMb = normalizePlaybackCacheSizeMb(preferences.getInt(KEY_PLAYBACK_CACHE_SIZE_MB, 1_024)),
        playerControlsDelaySeconds = preferences.getInt(KEY_CONTROLS_DELAY, 5).coerceIn(2, 15),
        seekStepSeconds = preferences.getInt(KEY_SEEK_STEP, 10).coerceIn(5, 60),
        skipIntroSeconds = preferences.getLong(KEY_SKIP_INTRO_SECONDS, 0L).coerceIn(0L, 300L),
        mergeVersions = preferences.getBoolean(KEY_MERGE_VERSIONS, true),
        skipOutroWithoutChapter = preferences.getBoolean(KEY_SKIP_OUTRO_WITHOUT_CHAPTER, false),
        skipOutroPrimarySeconds = preferences.getFloat(KEY_SKIP_OUTRO_PRIMARY, 0f).takeIf { !it.isNaN() && !it.isInfinite() }
            ?.coerceIn(0f, 30f) ?: 0f,
        skipOutroSeconds = preferences.getLong(KEY_SKIP_OUTRO_SECONDS, 0L).coerceIn(0L, 600L),
        useNextUpCountdown = preferences.getBoolean(KEY_NEXT_UP_COUNTDOWN, true),
        detailedSeeking = preferences.getBoolean(KEY_DETAILED_SEEKING, false),
        forceTranscodingByDefault = preferences.getBoolean(KEY_FORCE_TRANSCODING, false)
    )

    /**
     * Puts every field into one editor so they are saved together; apply updates memory at once
     * and writes to disk in the background. Only the subtitle scale, HDR subtitle gain and cache
     * size are normalised here; the other values are stored as given and clamped on the next load.
     */
    fun persist(value: EmbyPlayerPreferences) {
        preferences.edit()
            .putInt(KEY_SUBTITLE_SCALE, value.subtitleScale.normalizeSubtitleScale())
            .putInt(KEY_SUBTITLE_MARGIN, value.subtitleMargin)
            .putLong(KEY_SUBTITLE_DELAY, value.subtitleDelayMs)
            .putBoolean(KEY_SUBTITLE_BACKGROUND, value.subtitleBackground)
            .putBoolean("hdr_subtitle_automatic", value.hdrSubtitleAutomatic)
            .putFloat(
                "hdr_subtitle_gain",
                value.hdrSubtitleGain.takeIf { !it.isNaN() && !it.isInfinite() }
                    ?.coerceIn(1f, 3f) ?: 1.5f
            )
            .putLong(KEY_AUDIO_DELAY, value.audioDelayMs)
            .putBoolean(KEY_AUTO_NEXT, value.autoNextEpisode)
            .putBoolean(KEY_AUTO_SKIP_INTRO, value.autoSkipIntro)
            .putBoolean(KEY_MATCH_FRAME_RATE, value.matchContentFrameRate)
            .putBoolean(KEY_PLAYBACK_CACHE_ENABLED, value.playbackCacheEnabled)
            .putInt(
                KEY_PLAYBACK_CACHE_SIZE_MB,
                normalizePlaybackCacheSizeMb(value.playbackCacheSizeMb)
            )
            .putInt(KEY_CONTROLS_DELAY, value.playerControlsDelaySeconds)
            .putInt(KEY_SEEK_STEP, value.seekStepSeconds)
            .putLong(KEY_SKIP_INTRO_SECONDS, value.skipIntroSeconds)
            .putBoolean(KEY_MERGE_VERSIONS, value.mergeVersions)
            .putBoolean(KEY_SKIP_OUTRO_WITHOUT_CHAPTER, value.skipOutroWithoutChapter)
            .putFloat(KEY_SKIP_OUTRO_PRIMARY, value.skipOutroPrimarySeconds)
            .putLong(KEY_SKIP_OUTRO_SECONDS, value.skipOutroSeconds)
            .putBoolean(KEY_NEXT_UP_COUNTDOWN, value.useNextUpCountdown)
            .putBoolean(KEY_DETAILED_SEEKING, value.detailedSeeking)
            .putBoolean(KEY_FORCE_TRANSCODING, value.forceTranscodingByDefault)
            .apply()
    }

    /**
     * Prefers the versioned key. When that key is absent, the legacy value is converted by
     * migrateLegacySubtitleScale, with 30 when neither key exists. This method writes nothing, so
     * the conversion repeats on each load until the versioned key is stored, as persist does.
     */
    private fun loadSubtitleScale(): Int {
        val savedValue = if (preferences.contains(KEY_SUBTITLE_SCALE)) {
            preferences.getInt(KEY_SUBTITLE_SCALE, DEFAULT_SUBTITLE_SCALE)
        } else {
            migrateLegacySubtitleScale(
                preferences.getInt(LEGACY_KEY_SUBTITLE_SCALE, DEFAULT_SUBTITLE_SCALE)
            )
        }
        // Normalises again because a stored versioned value may be off-step: 58 becomes 60, and
        // 100 becomes 75.
        return savedValue.normalizeSubtitleScale()
    }

    private companion object {
        const val KEY_SUBTITLE_SCALE = "player_subtitle_scale_v2"
        /**
         * Read only when the versioned key is missing; its values are converted by
         * migrateLegacySubtitleScale, so a legacy 160 loads as 45.
         */
        const val LEGACY_KEY_SUBTITLE_SCALE = "player_subtitle_scale"
        const val KEY_SUBTITLE_MARGIN = "player_subtitle_margin"
        const val KEY_SUBTITLE_DELAY = "player_subtitle_delay"
        const val KEY_SUBTITLE_BACKGROUND = "player_subtitle_background"
        const val KEY_AUDIO_DELAY = "player_audio_delay"
        const val KEY_AUTO_NEXT = "player_auto_next"
        const val KEY_AUTO_SKIP_INTRO = "player_auto_skip_intro"
        const val KEY_MATCH_FRAME_RATE = "player_match_frame_rate"
        const val KEY_PLAYBACK_CACHE_ENABLED = "player_playback_cache_enabled"
        const val KEY_PLAYBACK_CACHE_SIZE_MB = "player_playback_cache_size_mb"
        const val KEY_CONTROLS_DELAY = "player_controls_delay_seconds"
        const val KEY_SEEK_STEP = "player_seek_step_seconds"
        const val KEY_SKIP_INTRO_SECONDS = "player_skip_intro_seconds"
        const val KEY_MERGE_VERSIONS = "player_merge_versions"
        const val KEY_SKIP_OUTRO_WITHOUT_CHAPTER = "player_skip_outro_without_chapter"
        const val KEY_SKIP_OUTRO_PRIMARY = "player_skip_outro_primary_seconds"
        const val KEY_SKIP_OUTRO_SECONDS = "player_skip_outro_seconds"
        const val KEY_NEXT_UP_COUNTDOWN = "player_next_up_countdown"
        const val KEY_DETAILED_SEEKING = "player_detailed_seeking"
        const val KEY_FORCE_TRANSCODING = "player_force_transcoding"
        /**
         * Fallback for both scale keys; it equals SUBTITLE_SCALE_MIN, so normalisation leaves it
         * unchanged.
         */
        const val DEFAULT_SUBTITLE_SCALE = 30
    }
}
