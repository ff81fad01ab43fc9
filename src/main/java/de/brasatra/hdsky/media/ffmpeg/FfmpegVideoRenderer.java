/*
 * Plugs the FFmpeg decoder into ExoPlayer's DecoderVideoRenderer for H.264, HEVC and Dolby Vision.
 * supportsFormat checks a format in order: type, native decoder and known size, then DRM. Only
 * clear-content formats with known dimensions are reported as handled. createDecoder builds one
 * FfmpegVideoDecoder per format. Frames come out as YUV buffers meant for
 * VideoDecoderGLSurfaceView, and direct Surface rendering always throws. canReuseDecoder keeps the
 * decoder only when MIME type and resolution both stay the same.
 */
package de.brasatra.hdsky.media.ffmpeg;

import static androidx.media3.common.util.Assertions.checkNotNull;

import android.os.Handler;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.Decoder;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.VideoDecoderOutputBuffer;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.video.DecoderVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class FfmpegVideoRenderer extends DecoderVideoRenderer {

    private static final String TAG = "HDSkyFfmpegVideoRenderer";

    public FfmpegVideoRenderer(
            long allowedJoiningTimeMs,
            @Nullable Handler eventHandler,
            @Nullable VideoRendererEventListener eventListener,
            int maxDroppedFramesToNotify) {
        super(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public @Capabilities int supportsFormat(Format format) {
        // A format with no sample MIME type is reported as an unsupported type.
        @Nullable String mimeType = format.sampleMimeType;
        // These checks give UNSUPPORTED_TYPE, meaning the renderer never handles this MIME type at
        // all.
        if (mimeType == null
                || !FfmpegVideoLibrary.isAvailable()
                || !isSupportedVideoMimeType(mimeType)) {
            return C.FORMAT_UNSUPPORTED_TYPE;
        }
        // The MIME family is right but this build lacks the decoder or the size is unknown, which
        // the decoder constructor would reject, so the result is UNSUPPORTED_SUBTYPE.
        if (!FfmpegVideoLibrary.supportsFormat(mimeType)
                || format.width == Format.NO_VALUE
                || format.height == Format.NO_VALUE) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
        }
        // No decryption is done, so any crypto type is reported as unsupported DRM.
        if (format.cryptoType != C.CRYPTO_TYPE_NONE) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM);
        }
        // Adaptive switches need a new decoder, and tunneling is not offered.
        return RendererCapabilities.create(C.FORMAT_HANDLED, ADAPTIVE_NOT_SEAMLESS, TUNNELING_NOT_SUPPORTED);
    }

    @Override
    protected Decoder<DecoderInputBuffer, ? extends VideoDecoderOutputBuffer, FfmpegVideoDecoderException>
            createDecoder(Format format, @Nullable CryptoConfig cryptoConfig)
                    throws FfmpegVideoDecoderException {
        // cryptoConfig is ignored; encrypted formats were already refused in supportsFormat.
        return new FfmpegVideoDecoder(format);
    }

    @Override
    protected void renderOutputBufferToSurface(
            VideoDecoderOutputBuffer outputBuffer, Surface surface) throws FfmpegVideoDecoderException {
        // Every frame must reach the screen as a YUV buffer through VideoDecoderGLSurfaceView, so
        // a Surface output is refused.
        throw new FfmpegVideoDecoderException("FFmpeg YUV output requires VideoDecoderGLSurfaceView");
    }

    /**
     * Nothing to store: the decoder sets YUV mode on each output buffer itself.
     */
    @Override
    protected void setDecoderOutputMode(@C.VideoOutputMode int outputMode) {
        // FFmpeg renderer always exposes YUV frames through VideoDecoderGLSurfaceView.
    }

    @Override
    protected DecoderReuseEvaluation canReuseDecoder(
            String decoderName, Format oldFormat, Format newFormat) {
        boolean sameMimeType = oldFormat.sampleMimeType.equals(newFormat.sampleMimeType);
        boolean sameDimensions =
                oldFormat.width == newFormat.width && oldFormat.height == newFormat.height;
        boolean reuseDecoder = sameMimeType && sameDimensions;
        @DecoderReuseEvaluation.DecoderDiscardReasons int discardReasons = 0;
        if (!reuseDecoder) {
            // For example, H.264 at 1920x1080 to 1280x720 gives RESOLUTION_CHANGED, and H.264 to
            // HEVC gives MIME_TYPE_CHANGED. A new resolution needs a new decoder because frame
            // size is fixed at construction.
            discardReasons = sameMimeType
                    ? (sameDimensions ? 0 : DecoderReuseEvaluation.DISCARD_REASON_VIDEO_RESOLUTION_CHANGED)
                    : DecoderReuseEvaluation.DISCARD_REASON_MIME_TYPE_CHANGED;
        }
        return new DecoderReuseEvaluation(
                decoderName,
                oldFormat,
                newFormat,
                reuseDecoder
                        ? DecoderReuseEvaluation.REUSE_RESULT_YES_WITHOUT_RECONFIGURATION
                        : DecoderReuseEvaluation.REUSE_RESULT_NO,
                discardReasons);
    }

    /**
     * Must agree with FfmpegVideoLibrary.getCodecName, which maps the same three types.
     */
    private static boolean isSupportedVideoMimeType(String mimeType) {
        return MimeTypes.VIDEO_H264.equals(mimeType)
                || MimeTypes.VIDEO_H265.equals(mimeType)
                || MimeTypes.VIDEO_DOLBY_VISION.equals(mimeType);
    }
}
