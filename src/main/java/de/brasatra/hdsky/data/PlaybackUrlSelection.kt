/*
 * Chooses the URL and play method. From recovery step 2 on, an available direct-stream URL wins.
 * Otherwise direct play is used when supported, with the other URL as fallback.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyPlayMethod

internal fun selectPlaybackUrl(
    recoveryStep: Int,
    supportsDirectPlay: Boolean,
    directPlayUrl: String,
    directStreamUrl: String?
): Pair<String, EmbyPlayMethod> {
    return if (recoveryStep >= 2 && directStreamUrl != null) {
        directStreamUrl to EmbyPlayMethod.DIRECT_STREAM
    } else if (supportsDirectPlay) {
        directPlayUrl to EmbyPlayMethod.DIRECT_PLAY
    } else if (directStreamUrl != null) {
        directStreamUrl to EmbyPlayMethod.DIRECT_STREAM
    } else {
        directPlayUrl to EmbyPlayMethod.DIRECT_PLAY
    }
}
