package de.brasatra.hdsky.ui

/** Where the playback of the selected item stands; EmbyPlaybackManager writes it, EmbyUiState.loadingPlayback reads it. */
enum class EmbyPlaybackStatus { IDLE, LOADING, READY, PLAYING, ERROR }
