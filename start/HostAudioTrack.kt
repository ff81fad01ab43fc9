package start

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The host's audio output (a device part), for the start and the tests (src/test/resources/robolectric.properties):
 * what is written plays at the track's sample rate while the track plays, on the host's clock, as a device's output
 * does. Robolectric's own counts each write as played at once, so a player's clock, which follows the audio, would
 * run as fast as its data came.
 */
@Implements(AudioTrack::class)
class HostAudioTrackShadow : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedFrames = 0L
    private var sampledAt = -1L
    private var pendingFrameMillis = 0L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (sampledAt >= 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            pendingFrameMillis += (now - sampledAt) * track.sampleRate
            playedFrames += pendingFrameMillis / 1_000
            pendingFrameMillis %= 1_000
        }
        sampledAt = now
        // Never past what was written: an output that runs dry waits for data.
        playedFrames = minOf(playedFrames, super.getPlaybackHeadPosition().toLong())
        return playedFrames.toInt()
    }
}
