/*
 * Wraps a Media3 extractor so that every track output it creates goes through
 * DolbyVisionFallbackTrackOutput, and so that an unseekable stream seek map can be swapped for a
 * prebuilt index. Sniffing, reading, seeking and release go straight to the delegate. Only init is
 * intercepted: it hands the delegate a proxy ExtractorOutput that forwards to the real one.
 */
package de.brasatra.hdsky.ui.screens

import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import de.brasatra.hdsky.model.EmbyDiscTrack

@OptIn(UnstableApi::class)
internal class DolbyVisionFallbackExtractor(
    private val delegate: Extractor,
    private val indexedSeekMap: SeekMap? = null,
    private val forceDolbyVisionFallback: Boolean = false,
    discTracks: List<EmbyDiscTrack> = emptyList(),
    private val onSeekMap: (SeekMap) -> Unit = {},
) : Extractor {
    // Disc tracks are looked up by the delegate's track id, used as a PID. With duplicate pids the
    // last track wins, and ids with no match give null.
    private val tracksByPid = discTracks.associateBy { it.pid }

    override fun sniff(input: ExtractorInput): Boolean {
        return delegate.sniff(input)
    }

    override fun init(output: ExtractorOutput) {
        delegate.init(object : ExtractorOutput {
            override fun track(id: Int, type: Int): TrackOutput {
                return DolbyVisionFallbackTrackOutput(
                    output.track(id, type),
                    forceDolbyVisionFallback,
                    tracksByPid,
                    tracksByPid[id],
                )
            }

            override fun endTracks() {
                output.endTracks()
            }

            override fun seekMap(seekMap: SeekMap) {
                // Fall back to the indexed seek map when the stream itself is not seekable
                val usable = if (seekMap.isSeekable) {
                    seekMap
                } else {
                    indexedSeekMap ?: seekMap
                }
                // The callback gets the same map the player is given, just before the player gets
                // it.
                onSeekMap(usable)
                output.seekMap(usable)
            }
        })
    }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        return delegate.read(input, seekPosition)
    }

    override fun seek(position: Long, timeUs: Long) {
        delegate.seek(position, timeUs)
    }

    override fun release() {
        delegate.release()
    }
}
