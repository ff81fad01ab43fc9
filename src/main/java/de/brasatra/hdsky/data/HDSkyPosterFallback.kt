package de.brasatra.hdsky.data

private val DOUBAN_POSTER_URL = Regex("^(https?://)(img\\d+\\.doubanio\\.com)(/.*)$", RegexOption.IGNORE_CASE)
private val DOUBAN_POSTER_HOSTS = listOf(
    "img2.doubanio.com",
    "img1.doubanio.com",
    "img3.doubanio.com",
    "img9.doubanio.com",
)

// Returns the original URL first, followed by the same path on the other Douban image hosts.
fun hdSkyPosterCandidates(url: String): List<String> {
    // A URL that is not on a Douban image host comes back alone and unchanged. The host is
    // lowercased so an upper-case original is still left out of the fallbacks.
    val match = DOUBAN_POSTER_URL.matchEntire(url) ?: return listOf(url)
    val scheme = match.groupValues[1]
    val host = match.groupValues[2].lowercase()
    val path = match.groupValues[3]

    return buildList {
        add(url)
        DOUBAN_POSTER_HOSTS
            .filterNot { it == host }
            .forEach { fallbackHost -> add("$scheme$fallbackHost$path") }
    }
}
