/*
 * Signals FFmpeg video decoder failures as a media3 DecoderException, with or without a cause.
 */
package de.brasatra.hdsky.media.ffmpeg;

import androidx.media3.decoder.DecoderException;

public final class FfmpegVideoDecoderException extends DecoderException {

    public FfmpegVideoDecoderException(String message) {
        super(message);
    }

    public FfmpegVideoDecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
