package de.brasatra.hdsky.data

/**
 * Plain value holder: a file of a downloaded subtitle package ([id]), or one that the portal serves at [url].
 */
data class PublicSubtitleFile(
    val id: String,
    val name: String,
    val format: String,
    val size: Long,
    val url: String = "",
    val detailUrl: String = "",
    val fileId: String? = null,
) {
    /** A file that the portal serves at [url]; its format comes with its content. */
    constructor(name: String, url: String, detailUrl: String, format: String, fileId: String?) :
        this(id = fileId.orEmpty(), name = name, format = format, size = 0L, url = url, detailUrl = detailUrl, fileId = fileId)
}
