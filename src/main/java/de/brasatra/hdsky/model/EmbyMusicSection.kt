/*
 * Music library sections, each carrying the Chinese display text shown for it.
 */
package de.brasatra.hdsky.model

enum class EmbyMusicSection(val label: String) {
    SONGS("歌曲"),
    ALBUMS("专辑"),
    ARTISTS("艺术家"),
    GENRES("流派"),
    PLAYLISTS("播放列表"),
    FAVORITES("收藏"),
    HISTORY("播放历史"),
    DOWNLOADS("离线下载"),
    SEARCH("搜索")
}
