/*
 * Loads the native FFmpeg video library on first use and caches the result. It also caches the
 * library's version and input padding size and maps video MIME types to FFmpeg codec names. Each
 * query first calls isAvailable, so nothing native runs when loading failed.
 */
package de.brasatra.hdsky.media.ffmpeg;

import androidx.annotation.Nullable;
import androidx.media3.common.MimeTypes;

public final class FfmpegVideoLibrary {

    private static final Object LOCK = new Object();

    /**
     * null until the first load attempt; volatile plus the lock gives double-checked loading, so
     * loadLibrary runs at most once.
     */
    private static volatile @Nullable Boolean available;
    private static volatile @Nullable String version;
    private static volatile int inputBufferPaddingSize = -1;

    private FfmpegVideoLibrary() {
    }

    public static boolean isAvailable() {
        if (available != null) {
            return available;
        }
        synchronized (LOCK) {
            if (available == null) {
                try {
                    System.loadLibrary("hdsky_ffmpeg_video");
                    available = true;
                } catch (UnsatisfiedLinkError e) {
                    available = false;
                }
            }
            return available;
        }
    }

    public static @Nullable String getVersion() {
        if (!isAvailable()) {
            return null;
        }
        // The version cache is not locked, so concurrent first calls may each call the native
        // getter.
        if (version == null) {
            version = nativeGetVersion();
        }
        return version;
    }

    public static int getInputBufferPaddingSize() {
        if (!isAvailable()) {
            return -1;
        }
        // -1 marks the padding size as not yet read.
        if (inputBufferPaddingSize < 0) {
            inputBufferPaddingSize = nativeGetInputBufferPaddingSize();
        }
        return inputBufferPaddingSize;
    }

    public static boolean supportsFormat(String mimeType) {
        if (!isAvailable()) {
            return false;
        }
        @Nullable String codecName = getCodecName(mimeType);
        // A format counts as supported only when it has a codec mapping and the native build
        // includes that decoder.
        return codecName != null && nativeHasDecoder(codecName);
    }

    static @Nullable String getCodecName(String mimeType) {
        if (MimeTypes.VIDEO_H264.equals(mimeType)) {
            return "h264";
        }
        // Dolby Vision is handed to the HEVC decoder.
        if (MimeTypes.VIDEO_H265.equals(mimeType) || MimeTypes.VIDEO_DOLBY_VISION.equals(mimeType)) {
            return "hevc";
        }
        return null;
    }

    private static native String nativeGetVersion();

    private static native int nativeGetInputBufferPaddingSize();

    private static native boolean nativeHasDecoder(String codecName);
}
