/*
 * Decodes H.264 and HEVC video into YUV frames through a native FFmpeg context held as a long
 * handle. The constructor checks that the library is loaded, maps the MIME type to a codec name,
 * joins the initialization data and opens the context. After that, SimpleDecoder calls decode for
 * each queued input buffer, and a reset flag swaps in a fresh context. Every frame is sized from
 * the width and height in the Format, which are fixed at construction. release ends the decoding
 * thread before it frees the native context.
 */
package de.brasatra.hdsky.media.ffmpeg;

import static androidx.media3.common.util.Assertions.checkNotNull;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.VideoDecoderOutputBuffer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

final class FfmpegVideoDecoder
        extends
            SimpleDecoder<
                    DecoderInputBuffer,
                    VideoDecoderOutputBuffer,
                    FfmpegVideoDecoderException> {

    /**
     * Lower bound for input buffer capacity (262144 bytes), also used when the format gives no
     * maximum input size.
     */
    private static final int DEFAULT_INPUT_BUFFER_SIZE = 256 * 1024;
    /**
     * Count of input buffers, and separately of output buffers, that SimpleDecoder pools.
     */
    private static final int NUM_BUFFERS = 4;
    /**
     * Native result for bad input; the frame is skipped and decoding goes on.
     */
    private static final int ERROR_INVALID_DATA = -1;
    /**
     * Native result for any other failure, which becomes a decode exception.
     */
    private static final int ERROR_OTHER = -2;

    private final String codecName;
    private final @Nullable byte[] extraData;
    private final int width;
    private final int height;
    private final int colorSpace;

    /**
     * Handle to the native context, where 0 means none: set by nativeInitialize, replaced by
     * nativeReset and cleared after nativeRelease.
     */
    private long nativeContext;

    FfmpegVideoDecoder(Format format) throws FfmpegVideoDecoderException {
        super(
                new DecoderInputBuffer[NUM_BUFFERS],
                new VideoDecoderOutputBuffer[NUM_BUFFERS]);
        if (!FfmpegVideoLibrary.isAvailable()) {
            throw new FfmpegVideoDecoderException("FFmpeg video native library is unavailable");
        }
        // A MIME type with no codec mapping gets a null name, and checkNotNull rejects it here.
        this.codecName = checkNotNull(
                FfmpegVideoLibrary.getCodecName(checkNotNull(format.sampleMimeType)));
        this.width = format.width;
        this.height = format.height;
        // Format.NO_VALUE is negative, so unknown dimensions fail this check.
        if (width <= 0 || height <= 0) {
            throw new FfmpegVideoDecoderException("Video dimensions are unavailable");
        }
        colorSpace = colorSpace(format.colorInfo);
        // The initialization data entries go to the native decoder joined (H.264 has two, its SPS and
        // PPS NAL units; HEVC one). With none, null is passed.
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] entry : format.initializationData) joined.write(entry, 0, entry.length);
        extraData = format.initializationData.isEmpty() ? null : joined.toByteArray();
        nativeContext = nativeInitialize(codecName, extraData, width, height);
        if (nativeContext == 0) {
            throw new FfmpegVideoDecoderException("FFmpeg video initialization failed");
        }
        // For example, a maxInputSize of 100000 gives 262144, while 400000 stays 400000.
        setInitialInputBufferSize(
                format.maxInputSize != Format.NO_VALUE
                        ? Math.max(format.maxInputSize, DEFAULT_INPUT_BUFFER_SIZE)
                        : DEFAULT_INPUT_BUFFER_SIZE);
    }

    @Override
    public String getName() {
        return "ffmpeg-video" + FfmpegVideoLibrary.getVersion() + "-" + codecName;
    }

    @Override
    protected DecoderInputBuffer createInputBuffer() {
        // Direct buffers let the native side read the sample bytes in place, and the library's
        // padding is reserved after the data.
        return new DecoderInputBuffer(
                DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT,
                FfmpegVideoLibrary.getInputBufferPaddingSize());
    }

    @Override
    protected VideoDecoderOutputBuffer createOutputBuffer() {
        // Passing releaseOutputBuffer lets a released frame go back to SimpleDecoder's pool.
        return new VideoDecoderOutputBuffer(this::releaseOutputBuffer);
    }

    @Override
    protected FfmpegVideoDecoderException createUnexpectedDecodeException(Throwable error) {
        return new FfmpegVideoDecoderException("Unexpected FFmpeg video decode error", error);
    }

    @Override
    protected @Nullable FfmpegVideoDecoderException decode(
            DecoderInputBuffer inputBuffer,
            VideoDecoderOutputBuffer outputBuffer,
            boolean reset) {
        // A reset comes after a flush; the native call returns the context to use from now on, and
        // 0 means it failed.
        if (reset) {
            nativeContext = nativeReset(nativeContext);
            if (nativeContext == 0) {
                return new FfmpegVideoDecoderException("FFmpeg video reset failed");
            }
        }
        if (inputBuffer.isEndOfStream()) {
            outputBuffer.addFlag(C.BUFFER_FLAG_END_OF_STREAM);
            return null;
        }
        // Luma stride equals width and chroma stride is half of it, rounded up; for width 1921
        // that is 961.
        if (!outputBuffer.initForYuvFrame(width, height, width, (width + 1) / 2, colorSpace)) {
            return new FfmpegVideoDecoderException("Video output buffer is too large");
        }
        outputBuffer.timeUs = inputBuffer.timeUs;
        outputBuffer.mode = C.VIDEO_OUTPUT_MODE_YUV;

        ByteBuffer inputData = checkNotNull(inputBuffer.data);
        int result = nativeDecode(nativeContext, inputData, inputData.limit(), outputBuffer);
        if (result == ERROR_OTHER) {
            return new FfmpegVideoDecoderException("FFmpeg video decode failed");
        }
        // If a call yields no picture, the result is 0 or ERROR_INVALID_DATA and the buffer is
        // marked to be skipped, not shown.
        if (result == ERROR_INVALID_DATA || result == 0) {
            outputBuffer.shouldBeSkipped = true;
        }
        return null;
    }

    @Override
    public void release() {
        // super.release() stops the decoding thread first, so no decode call can still be using
        // the context when it is freed.
        super.release();
        nativeRelease(nativeContext);
        nativeContext = 0;
    }

    /**
     * A missing ColorInfo is reported as unknown, while any colour space other than BT.2020 or
     * BT.709, including an unset one, falls back to BT.601.
     */
    private static int colorSpace(@Nullable ColorInfo colorInfo) {
        if (colorInfo == null) {
            return VideoDecoderOutputBuffer.COLORSPACE_UNKNOWN;
        }
        if (colorInfo.colorSpace == C.COLOR_SPACE_BT2020) {
            return VideoDecoderOutputBuffer.COLORSPACE_BT2020;
        }
        if (colorInfo.colorSpace == C.COLOR_SPACE_BT709) {
            return VideoDecoderOutputBuffer.COLORSPACE_BT709;
        }
        return VideoDecoderOutputBuffer.COLORSPACE_BT601;
    }

    private native long nativeInitialize(String codecName, @Nullable byte[] extraData, int width, int height);

    private native int nativeDecode(
            long context, ByteBuffer inputData, int inputSize, VideoDecoderOutputBuffer outputBuffer);

    private native long nativeReset(long context);

    private native void nativeRelease(long context);
}
