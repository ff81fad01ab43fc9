/*
 * Joins a track option's format id, MIME type, language, label and codecs into one pipe-separated
 * string.
 */
package de.brasatra.hdsky.ui.screens

private object TrackOptionLabel : Function1<Media3TrackOption, CharSequence> {

    override fun invoke(option: Media3TrackOption): CharSequence = option.format.id + "|" + option.format.sampleMimeType + "|" + option.format.language + "|" + option.format.label + "|" + option.format.codecs
}
