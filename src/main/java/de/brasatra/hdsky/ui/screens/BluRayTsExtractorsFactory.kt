/*
 * Gives Media3 one fresh extractor per request: a multi-PMT TsExtractor using the Blu-ray payload
 * reader factory, wrapped in DolbyVisionFallbackExtractor. The wrapper receives the seek map,
 * fallback flag, disc tracks and seek-map callback.
 */
package de.brasatra.hdsky.ui.screens

import android.net.Uri
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.ts.TsExtractor
import de.brasatra.hdsky.model.EmbyDiscTrack

class BluRayTsExtractorsFactory(
    private val tsExtractorFlags: Int,
    discTracks: List<EmbyDiscTrack>,
    private val indexedSeekMap: SeekMap? = null,
    private val forceDolbyVisionFallback: Boolean = false,
    private val onSeekMap: (SeekMap) -> Unit = {},
) : ExtractorsFactory {

    // Keying by pid keeps only the last track for a repeated pid, so duplicates never reach the
    // extractor.
    private val tracksByPid = discTracks.associateBy { it.pid }

    override fun createExtractors(): Array<Extractor> = arrayOf(createExtractor())

    // The URI and headers are ignored, so every source gets the same extractor setup.
    override fun createExtractors(
        uri: Uri,
        responseHeaders: Map<String, List<String>>,
    ): Array<Extractor> = createExtractors()

    private fun createExtractor(): Extractor =
        DolbyVisionFallbackExtractor(
            TsExtractor(
                TsExtractor.MODE_MULTI_PMT,
                TimestampAdjuster(0),
                BluRayTsPayloadReaderFactory(tsExtractorFlags),
            ),
            indexedSeekMap = indexedSeekMap,
            forceDolbyVisionFallback = forceDolbyVisionFallback,
            discTracks = tracksByPid.values.toList(),
            onSeekMap = onSeekMap,
        )
}
