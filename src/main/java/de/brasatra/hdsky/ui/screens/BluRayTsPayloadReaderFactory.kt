package de.brasatra.hdsky.ui.screens

import android.util.SparseArray
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.PesReader
import androidx.media3.extractor.ts.TsPayloadReader

/**
 * Wraps [DefaultTsPayloadReaderFactory] to provide readers for
 * BDMV stream types.
 *
 * - 0x80 PCM audio               → [PassthroughElementaryStreamReader] with `audio/raw`
 * - 0x83 TrueHD audio            → [PassthroughElementaryStreamReader] with `audio/true-hd`
 * - 0x84, 0xA1 E-AC-3 audio      → [PassthroughElementaryStreamReader] with `audio/eac3`
 * - 0x90 PGS subtitles           → [PgsElementaryStreamReader]
 * - Everything else              → delegated to [DefaultTsPayloadReaderFactory]
 */
internal class BluRayTsPayloadReaderFactory(
    flags: Int,
) : TsPayloadReader.Factory {

    /**
     * Built with the same flags, so stream types not matched below are handled exactly as by the
     * default factory.
     */
    private val delegate = DefaultTsPayloadReaderFactory(flags)

    override fun createInitialPayloadReaders(): SparseArray<TsPayloadReader> =
        delegate.createInitialPayloadReaders()

    /**
     * A null result from the delegate leaves that stream type without a reader.
     */
    override fun createPayloadReader(
        streamType: Int,
        esInfo: TsPayloadReader.EsInfo,
    ): TsPayloadReader? = when (streamType) {
        // These cases are checked first, so the delegate is never asked for these stream types.
        0x90 -> PesReader(PgsElementaryStreamReader(esInfo.language))
        0x80 -> PesReader(PassthroughElementaryStreamReader("audio/raw", esInfo.language))
        0x83 -> PesReader(PassthroughElementaryStreamReader("audio/true-hd", esInfo.language))
        0x84, 0xA1 -> PesReader(PassthroughElementaryStreamReader("audio/eac3", esInfo.language))
        else -> delegate.createPayloadReader(streamType, esInfo)
    }
}
