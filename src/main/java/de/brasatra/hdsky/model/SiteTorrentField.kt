package de.brasatra.hdsky.model

/**
 * One labelled value of a torrent's detail page, such as 大小 or 制作组.
 */
data class SiteTorrentField(val label: String, val value: String)
