/*
 * Stand-in for the tracker web site (a NexusPHP-style site; not the real site), run in-process on
 * the JDK's HTTP server. It serves the data of SiteData.kt: torrents.php (category filter, search,
 * 0-based paging), details.php, download.php (a bencoded .torrent), the poster images, and
 * login.php / takelogin.php. Each page but login.php and the posters wants the cookie that
 * takelogin.php sets (c_secure_uid, c_secure_pass); any other cookie is sent to login.php.
 * The markup follows what de.brasatra.hdsky.data.HDSkyHtmlParser reads.
 */
package stubs.site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.Executors

class SitePage(
    val status: Int,
    val body: ByteArray,
    val contentType: String = "text/html; charset=utf-8",
    val headers: Map<String, List<String>> = emptyMap(),
) {
    val html: String get() = body.toString(Charsets.UTF_8)
}

class SiteStub(val data: SiteData = SiteData.load()) {
    private var server: HttpServer? = null

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int = 0): SiteStub {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool { Thread(it, "site-stub").apply { isDaemon = true } }
            createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val query = parseForm(exchange.requestURI.rawQuery)
        val form = if (exchange.requestMethod == "POST") parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
        val page = page(exchange.requestURI.path, query + form, exchange.requestHeaders.getFirst("Cookie"))
        page.headers.forEach { (name, values) -> values.forEach { exchange.responseHeaders.add(name, it) } }
        exchange.responseHeaders.set("Content-Type", page.contentType)
        exchange.sendResponseHeaders(page.status, if (page.body.isEmpty()) -1 else page.body.size.toLong())
        exchange.responseBody.write(page.body)
    }

    /** One page for a path, its parameters and the Cookie header. */
    fun page(path: String, params: Map<String, String>, cookie: String?): SitePage {
        val name = path.trimStart('/')
        if (name == "login.php") return loginPage("")
        if (name == "takelogin.php") return takeLogin(params)
        if (name.startsWith("attachments/poster-")) {
            val torrent = data.torrent(name.removePrefix("attachments/poster-").removeSuffix(".png").toLongOrNull() ?: 0)
                ?: return notFound()
            return SitePage(200, torrent.posterPng(), "image/png")
        }
        val user = userFor(cookie)
            ?: (if (name == "download.php") data.users.firstOrNull { it.passkey == params["passkey"] } else null)
            ?: return SitePage(302, ByteArray(0), headers = mapOf("Location" to listOf("login.php?returnto=" + URLEncoder.encode(name, "UTF-8"))))
        return when (name) {
            "", "index.php", "torrents.php" -> listPage(user, params)
            "details.php" -> data.torrent(params["id"]?.toLongOrNull() ?: 0)?.let { detailPage(user, it) } ?: notFound()
            "download.php" -> data.torrent(params["id"]?.toLongOrNull() ?: 0)?.let { torrent ->
                SitePage(
                    200,
                    torrent.torrentFile("$baseUrl/announce.php?passkey=${user.passkey}"),
                    "application/x-bittorrent",
                    mapOf("Content-Disposition" to listOf("attachment; filename=\"${torrent.id}.torrent\"")),
                )
            } ?: notFound()
            else -> notFound()
        }
    }

    /** The signed-in user of a Cookie header, or null for a missing or unknown cookie. */
    fun userFor(cookie: String?): SiteUser? {
        val pairs = cookie.orEmpty().split(';').associate { it.substringBefore('=').trim() to it.substringAfter('=', "").trim() }
        val user = data.users.firstOrNull { it.uid.toString() == pairs["c_secure_uid"] } ?: return null
        return user.takeIf { pairs["c_secure_pass"] == it.securePass }
    }

    private fun takeLogin(params: Map<String, String>): SitePage {
        val user = data.users.firstOrNull { it.name == params["username"] && it.password == params["password"] }
            ?: return loginPage("用户名或密码错误")
        return SitePage(
            302,
            ByteArray(0),
            headers = mapOf(
                "Location" to listOf("torrents.php"),
                "Set-Cookie" to listOf("c_secure_uid=${user.uid}; path=/", "c_secure_pass=${user.securePass}; path=/"),
            ),
        )
    }

    private fun listPage(user: SiteUser, params: Map<String, String>): SitePage {
        val terms = params["search"].orEmpty().trim().split(Regex("""\s+""")).filter { it.isNotEmpty() }
        val categoryId = params["cat"]?.toIntOrNull() ?: 0
        val matches = data.torrents
            .filter { categoryId <= 0 || it.category.id == categoryId }
            .filter { torrent -> terms.all { torrent.title.contains(it, true) || torrent.subtitle.contains(it, true) } }
            .sortedByDescending { it.added }
        val pageIndex = (params["page"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val shown = matches.drop(pageIndex * PAGE_SIZE).take(PAGE_SIZE)
        val hasNext = matches.size > (pageIndex + 1) * PAGE_SIZE
        val body = StringBuilder()
        body.append("<table class=\"searchbox\"><tr><td>")
        data.categories.forEach { body.append("<a href=\"?cat=${it.id}\">${categoryImage(it)}</a> ") }
        body.append("</td></tr></table>\n")
        if (shown.isEmpty()) {
            body.append("<p>没有种子。请用准确的关键字重试。</p>\n")
        } else {
            body.append("<table class=\"torrents\">\n<tr><td class=\"colhead\">类型</td><td class=\"colhead\">标题</td><td class=\"colhead\">评论</td><td class=\"colhead\">时间</td><td class=\"colhead\">大小</td><td class=\"colhead\">种子</td><td class=\"colhead\">下载</td><td class=\"colhead\">完成</td><td class=\"colhead\">发布者</td></tr>\n")
            shown.forEach { body.append(listRow(it)) }
            body.append("</table>\n")
        }
        val query = params.filterKeys { it == "search" || it == "cat" }.entries.joinToString("") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}&amp;" }
        body.append("<p align=\"center\">")
        if (pageIndex > 0) body.append("<a href=\"?${query}page=${pageIndex - 1}\"><b>&lt;&lt;&nbsp;上一页</b></a> ") else body.append("<b>&lt;&lt;&nbsp;上一页</b> ")
        if (hasNext) body.append("<a href=\"?${query}page=${pageIndex + 1}\"><b>下一页&nbsp;&gt;&gt;</b></a>") else body.append("<b>下一页&nbsp;&gt;&gt;</b>")
        body.append("</p>\n")
        return htmlPage("种子", user, body.toString())
    }

    /**
     * The comment column always shows 0 in this stub, unlike a NexusPHP site, which shows the
     * number of comments each torrent has.
     */
    private fun listRow(t: SiteTorrentData): String = """
        |<tr>
        |<td class="rowfollow"><a href="?cat=${t.category.id}">${categoryImage(t.category)}</a></td>
        |<td class="rowfollow"><table class="torrentname"><tr><td class="embedded"><a title="${esc(t.title)}" href="details.php?id=${t.id}&amp;hit=1"><b>${esc(t.title)}</b></a> ${promotionImage(t.promotion)}<br /><span>${esc(t.subtitle)}</span></td></tr></table></td>
        |<td class="rowfollow">0</td>
        |<td class="rowfollow nowrap"><span title="${t.addedText}">${t.addedText.substringBefore(' ')}</span></td>
        |<td class="rowfollow">${sizeText(t.sizeBytes).replace(" ", "<br />")}</td>
        |<td class="rowfollow">${t.seeders}</td><td class="rowfollow">${t.leechers}</td><td class="rowfollow">${t.completed}</td>
        |<td class="rowfollow"><a href="userdetails.php?id=${t.uploader.uid}"><b>${esc(t.uploader.name)}</b></a></td>
        |</tr>
        |""".trimMargin()

    private fun detailPage(user: SiteUser, t: SiteTorrentData): SitePage {
        val promotionTag = when (t.promotion) {
            "free" -> " [免费]"
            "2x" -> " [2X]"
            "" -> ""
            else -> " [${t.promotion}]"
        }
        val info = (listOf("大小" to sizeText(t.sizeBytes), "类型" to t.category.name) + t.releaseFields)
            .joinToString("&nbsp;&nbsp;") { "<b>${it.first}：</b>${esc(it.second)}" }
        val body = """
            |<h1 id="top">${esc(t.title)}$promotionTag</h1>
            |<table width="100%">
            |<tr><td class="rowhead">下载</td><td class="rowfollow"><a class="index" href="download.php?id=${t.id}&amp;passkey=${user.passkey}">${esc(t.title)}.torrent</a></td></tr>
            |<tr><td class="rowhead">副标题</td><td class="rowfollow">${esc(t.subtitle)}</td></tr>
            |<tr><td class="rowhead">基本信息</td><td class="rowfollow">$info</td></tr>
            |<tr><td class="rowhead">发布者</td><td class="rowfollow"><a class="Uploader_Name" href="userdetails.php?id=${t.uploader.uid}">${esc(t.uploader.name)}</a> ${t.addedText}</td></tr>
            |<tr><td class="rowhead">简介</td><td class="rowfollow"><div id="kdescr"><img alt="image" src="attachments/poster-${t.id}.png" /><br />◎译　名　${esc(t.subtitle.substringBefore('|').trim())}<br />◎简　介　${esc(t.description)}</div></td></tr>
            |<tr><td class="rowhead">种子</td><td class="rowfollow">${t.seeders} 个做种者 | ${t.leechers} 个下载者 | 完成 ${t.completed} 次</td></tr>
            |</table>
            |""".trimMargin()
        return htmlPage("种子详情 \"${esc(t.title)}\"", user, body)
    }

    private fun loginPage(error: String): SitePage = SitePage(
        200,
        """<!DOCTYPE html><html><head><meta charset="utf-8"><title>登录</title></head><body>
            |<h1>登录</h1>${if (error.isNotEmpty()) "<p class=\"error\">$error</p>" else ""}
            |<form method="post" action="takelogin.php"><p>用户名：<input type="text" name="username" /></p>
            |<p>密码：<input type="password" name="password" /></p><p><input type="submit" value="登录" /></p></form>
            |</body></html>
            |""".trimMargin().toByteArray(),
    )

    /**
     * The header links to logout.php, but this stub answers that path with the 404 page from
     * notFound, as it does for every name page does not handle; a NexusPHP site signs the user out
     * there.
     */
    private fun htmlPage(title: String, user: SiteUser, body: String): SitePage = SitePage(
        200,
        """<!DOCTYPE html><html><head><meta charset="utf-8"><title>$title</title></head><body>
            |<div id="info_block">欢迎回来，<b>${esc(user.name)}</b> [<a href="logout.php">退出</a>]</div>
            |$body</body></html>
            |""".trimMargin().toByteArray(),
    )

    private fun notFound() = SitePage(404, "<html><body><p>没有该ID的种子</p></body></html>".toByteArray())

    private fun categoryImage(c: SiteCategory) =
        "<img class=\"c_${c.id}\" src=\"pic/cattrans.gif\" alt=\"${esc(c.name)}\" title=\"${esc(c.name)}\" />"

    private fun promotionImage(promotion: String): String = when (promotion) {
        "free" -> "<img class=\"pro_free\" src=\"pic/trans.gif\" alt=\"Free\" title=\"免费\" />"
        "2x" -> "<img class=\"pro_2up\" src=\"pic/trans.gif\" alt=\"2X\" title=\"2X\" />"
        "50%" -> "<img class=\"pro_50pctdown\" src=\"pic/trans.gif\" alt=\"50%\" title=\"50%\" />"
        "30%" -> "<img class=\"pro_30pctdown\" src=\"pic/trans.gif\" alt=\"30%\" title=\"30%\" />"
        else -> ""
    }

    companion object {
        const val PAGE_SIZE = 15

        fun sizeText(bytes: Long): String {
            val units = listOf("B", "KB", "MB", "GB", "TB")
            var value = bytes.toDouble()
            var unit = 0
            while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
            return "%.2f %s".format(java.util.Locale.ROOT, value, units[unit])
        }

        fun parseForm(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

        private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}
