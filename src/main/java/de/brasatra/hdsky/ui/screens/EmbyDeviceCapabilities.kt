/*
 * Gathers what the device can play (video decoder MIME types, display HDR types, audio output
 * labels and bitstream codecs on HDMI/USB outputs) into one EmbyDevicePlaybackCapabilities value.
 * detectDevicePlaybackCapabilities takes a one-shot snapshot. rememberDevicePlaybackCapabilities
 * holds that snapshot in Compose state and retakes it whenever audio outputs are added or removed.
 * The private extensions turn platform constants into labels and codec names, and both encoding
 * helpers keep only encodings found in supportedDigitalEncodings.
 */
package de.brasatra.hdsky.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.hardware.display.DisplayManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaCodecList
import android.view.Display
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import java.util.Locale

internal fun detectDevicePlaybackCapabilities(context: Context): EmbyDevicePlaybackCapabilities {
    // Any failure while querying the codec list yields an empty set instead of an exception.
    // toSortedSet removes MIME types that several decoders share and orders the rest, so
    // "video/avc" from two decoders appears once.
    val decoders = runCatching {
        MediaCodecList(MediaCodecList.ALL_CODECS)
            .codecInfos
            .asSequence()
            .filterNot { it.isEncoder }
            .flatMap { it.supportedTypes.asSequence() }
            .map { it.lowercase(Locale.ROOT) }
            .filter { it.startsWith("video/") }
            .toSortedSet()
    }.getOrDefault(emptySet())

    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    // Without an audio service the list is empty, so there are no output labels and digital audio
    // reports false.
    val outputs = audioManager
        ?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        .orEmpty()
    // Each label joins the product name and the encoding labels. For example, a device named "TV"
    // with AC3 and E-AC3 gives "TV · AC3/DDP". If a device has neither, its type label is used.
    // distinct drops identical labels from outputs that report the same name and encodings.
    val outputLabels = outputs
        .map { device ->
            listOfNotNull(
                device.productNameOrNull(),
                device.audioEncodingLabels().takeIf { it.isNotEmpty() }?.joinToString("/")
            )
                .joinToString(" · ")
                .ifBlank { device.audioDeviceLabel() }
        }
        .distinct()

    // Prefers the display of the Activity found by unwrapping the context, and otherwise uses
    // DisplayManager's default display. A null display gives an empty HDR list.
    val display = context.findHostActivity()?.windowManager?.defaultDisplay
        ?: (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
            ?.getDisplay(Display.DEFAULT_DISPLAY)
    val hdrLabels = display
        ?.hdrCapabilities
        ?.supportedHdrTypes
        ?.toList().orEmpty()
        .map { it.hdrTypeLabel() }

    // An HDMI or USB output counts only if it reports at least one encoding that maps to a codec
    // name.
    val hasDigitalAudio = outputs.any { device ->
        isExternalDigitalAudioType(device.type) && device.audioEncodingCodecs().isNotEmpty()
    }
    // Union of codec names over every HDMI/USB output.
    val digitalAudioCodecs = outputs
        .asSequence()
        .filter { isExternalDigitalAudioType(it.type) }
        .flatMap { device -> device.audioEncodingCodecs().asSequence() }
        .toSet()

    return EmbyDevicePlaybackCapabilities(
        videoDecoders = decoders,
        hdrTypes = hdrLabels,
        audioOutputs = outputLabels,
        digitalAudioAvailable = hasDigitalAudio,
        digitalAudioCodecs = digitalAudioCodecs
    )
}

@Composable
fun rememberDevicePlaybackCapabilities(
    context: Context
): State<EmbyDevicePlaybackCapabilities> {
    // The snapshot is taken once per context and taken again when the context changes.
    val capabilities = remember(context) {
        mutableStateOf(detectDevicePlaybackCapabilities(context))
    }
    DisposableEffect(context) {
        val audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Both callbacks rerun the whole detection, including video and HDR, and replace the state
        // value, which recomposes its readers.
        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
                capabilities.value = detectDevicePlaybackCapabilities(context)
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
                capabilities.value = detectDevicePlaybackCapabilities(context)
            }
        }
        // A null handler means callbacks run on the main looper's handler.
        audioManager?.registerAudioDeviceCallback(callback, null)
        // Unregistering on dispose or on a context change stops an old callback from writing into
        // state that is no longer used.
        onDispose {
            audioManager?.unregisterAudioDeviceCallback(callback)
        }
    }
    return capabilities
}

// HDMI (incl. ARC/eARC) and USB outputs that can take a bitstream
fun isExternalDigitalAudioType(type: Int): Boolean = type in setOf(
    AudioDeviceInfo.TYPE_HDMI,
    AudioDeviceInfo.TYPE_HDMI_ARC,
    AudioDeviceInfo.TYPE_HDMI_EARC,
    AudioDeviceInfo.TYPE_USB_DEVICE,
    AudioDeviceInfo.TYPE_USB_HEADSET
)

@Suppress("DEPRECATION")
private fun Int.hdrTypeLabel(): String = when (this) {
    Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> "Dolby Vision"
    Display.HdrCapabilities.HDR_TYPE_HDR10 -> "HDR10"
    Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> "HDR10+"
    Display.HdrCapabilities.HDR_TYPE_HLG -> "HLG"
    else -> "HDR($this)"
}

@Suppress("DEPRECATION")
private fun AudioDeviceInfo.audioEncodingLabels(): List<String> = encodings
    .filter { it in supportedDigitalEncodings }
    .map { encoding ->
        when (encoding) {
            AudioFormat.ENCODING_DOLBY_TRUEHD -> "TrueHD"
            AudioFormat.ENCODING_E_AC3 -> "DDP"
            AudioFormat.ENCODING_AC3 -> "AC3"
            AudioFormat.ENCODING_DTS_HD -> "DTS-HD"
            AudioFormat.ENCODING_DTS -> "DTS"
            else -> encoding.toString()
        }
    }

@Suppress("DEPRECATION")
internal fun AudioDeviceInfo.audioEncodingCodecs(): Set<String> = encodings
    .filter { it in supportedDigitalEncodings }
    .mapNotNull { encoding ->
        when (encoding) {
            AudioFormat.ENCODING_AC3 -> "ac3"
            AudioFormat.ENCODING_E_AC3 -> "eac3"
            AudioFormat.ENCODING_DOLBY_TRUEHD -> "truehd"
            AudioFormat.ENCODING_DTS -> "dts"
            AudioFormat.ENCODING_DTS_HD -> "dtshd"
            else -> null
        }
    }
    .toSet()

@Suppress("DEPRECATION")
private val supportedDigitalEncodings = setOf(
    AudioFormat.ENCODING_AC3,
    AudioFormat.ENCODING_E_AC3,
    AudioFormat.ENCODING_DTS,
    AudioFormat.ENCODING_DTS_HD,
    AudioFormat.ENCODING_DOLBY_TRUEHD
)

/**
 * Fallback label, used only when a device has no product name and no labelled encodings. Unlisted
 * types append their numeric type constant.
 */
private fun AudioDeviceInfo.audioDeviceLabel(): String = when (type) {
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "内置扬声器"
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    AudioDeviceInfo.TYPE_WIRED_HEADSET -> "有线耳机"
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "蓝牙音频"
    AudioDeviceInfo.TYPE_HDMI,
    AudioDeviceInfo.TYPE_HDMI_ARC,
    AudioDeviceInfo.TYPE_HDMI_EARC -> "HDMI 音频"
    AudioDeviceInfo.TYPE_USB_DEVICE,
    AudioDeviceInfo.TYPE_USB_HEADSET -> "USB 音频"
    else -> "音频设备 $type"
}

/**
 * Blank names count as absent, so the label never starts with an empty part.
 */
private fun AudioDeviceInfo.productNameOrNull(): String? =
    productName?.toString()?.takeIf { it.isNotBlank() }

/**
 * Follows baseContext through ContextWrapper layers until it reaches an Activity. Returns null if
 * the chain ends without one.
 */
private tailrec fun Context.findHostActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findHostActivity()
    else -> null
}
