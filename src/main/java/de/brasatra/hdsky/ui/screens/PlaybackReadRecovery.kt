/*
 * Reports whether a playback error carries one of six listed I/O or network error codes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.media3.common.PlaybackException

fun isPlaybackReadFailure(error: PlaybackException): Boolean =
    error.errorCode in setOf(
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
        PlaybackException.ERROR_CODE_IO_NO_PERMISSION,
    )
