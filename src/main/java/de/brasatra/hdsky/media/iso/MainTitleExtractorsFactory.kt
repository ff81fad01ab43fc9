/*
 * Wraps each extractor from a delegate factory. When main video PIDs are given, video tracks with
 * other ids go to dummy outputs, and the callback reports each one. Every read goes through an
 * input that hides its length. That wrapper is rebuilt only when the caller passes a different
 * input object. Sniffing, seeking and release pass straight through.
 */
package de.brasatra.hdsky.media.iso

import androidx.media3.common.C
import androidx.media3.extractor.DummyTrackOutput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.ForwardingExtractorInput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput

internal class MainTitleExtractorsFactory(
    private val delegate: ExtractorsFactory,
    private val mainVideoPids: Set<Int>,
    private val ignoredVideoPid: (Int) -> Unit = {},
) : ExtractorsFactory {
    override fun createExtractors(): Array<Extractor> = delegate.createExtractors().map { original ->
        object : Extractor {
            private var originalInput: ExtractorInput? = null
            // Cached wrapper around originalInput, so repeated reads of the same input reuse one
            // wrapper.
            private var indexedInput: ExtractorInput? = null
            override fun sniff(input: ExtractorInput) = original.sniff(input)
            override fun init(output: ExtractorOutput) = original.init(object : ExtractorOutput {
                override fun track(id: Int, type: Int): TrackOutput =
                    // Video tracks outside the main title's PIDs are routed to a dummy
                    // output so their samples are discarded.
                    if (mainVideoPids.isNotEmpty() && type == C.TRACK_TYPE_VIDEO && id !in mainVideoPids) {
                        // Tells the caller about each rejected video id.
                        ignoredVideoPid(id)
                        DummyTrackOutput()
                    } else output.track(id, type)
                override fun endTracks() = output.endTracks()
                override fun seekMap(seekMap: SeekMap) = output.seekMap(seekMap)
            })
            override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
                // This compares identity, so each new input object gets a fresh wrapper.
                if (input !== originalInput) {
                    originalInput = input
                    indexedInput = object : ForwardingExtractorInput(input) {
                        // Report an unknown length so the wrapped extractor does not
                        // bound its scanning by the input size.
                        override fun getLength(): Long = C.LENGTH_UNSET.toLong()
                    }
                }
                return original.read(indexedInput!!, seekPosition)
            }
            override fun seek(position: Long, timeUs: Long) = original.seek(position, timeUs)
            override fun release() = original.release()
        }
    }.toTypedArray()
}
