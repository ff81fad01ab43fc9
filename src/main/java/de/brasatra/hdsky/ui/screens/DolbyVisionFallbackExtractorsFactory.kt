/*
 * Builds the delegate's extractors, which are DefaultExtractorsFactory's unless told otherwise. It
 * wraps each one in DolbyVisionFallbackExtractor, all sharing the same index, fallback flag, disc
 * tracks and callback. Both creation paths wrap in the same way, so either call yields wrapped
 * extractors.
 */
package de.brasatra.hdsky.ui.screens

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.SeekMap
import de.brasatra.hdsky.model.EmbyDiscTrack

@OptIn(UnstableApi::class)
class DolbyVisionFallbackExtractorsFactory(
    private val delegate: ExtractorsFactory = DefaultExtractorsFactory(),
    private val indexedSeekMap: SeekMap? = null,
    private val forceDolbyVisionFallback: Boolean = false,
    private val discTracks: List<EmbyDiscTrack> = emptyList(),
    private val onSeekMap: (SeekMap) -> Unit = {},
) : ExtractorsFactory {
    override fun createExtractors(): Array<Extractor> {
        // The explicit type arguments make the list hold Extractor, so toTypedArray returns the
        // Array<Extractor> that the interface requires.
        return delegate.createExtractors().map<Extractor, Extractor> {
            DolbyVisionFallbackExtractor(it, indexedSeekMap, forceDolbyVisionFallback, discTracks, onSeekMap)
        }.toTypedArray()
    }

    override fun createExtractors(
        uri: Uri,
        responseHeaders: Map<String, List<String>>,
    ): Array<Extractor> {
        return delegate.createExtractors(uri, responseHeaders).map<Extractor, Extractor> {
            DolbyVisionFallbackExtractor(it, indexedSeekMap, forceDolbyVisionFallback, discTracks, onSeekMap)
        }.toTypedArray()
    }
}
