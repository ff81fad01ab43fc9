/*
 * Scrapes HTML pages with regular expressions, without a DOM parser. It turns a torrent list page
 * into a SiteTorrentPage, a details page into a SiteTorrentDetail, and a page holding a download
 * link into an absolute download URL. Both page parsers first run isLoginPage and throw
 * HDSkyAuthRequiredException, so callers must handle that exception before they get any result.
 * Structure comes from balancedElements, which pairs opening and closing tags of one name, and
 * from directCells, which splits a row into its top-level td cells. The shared regexes at the
 * bottom then pick links, dates, sizes and counts out of those fragments, and htmlText turns
 * nearly every value into plain text.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.SiteResourceCategory
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.SiteTorrentDetail
import de.brasatra.hdsky.model.SiteTorrentField
import de.brasatra.hdsky.model.SiteTorrentPage

object HDSkyHtmlParser {

    /**
     * Finds the first href or action value that points at download.php with an id equal to
     * torrentId. The \b on both sides of the id keeps id=12 from matching id=123 or uid=12.
     * Returns null when there is no such link, otherwise the value made absolute against baseUrl.
     */
    fun extractDownloadUrl(html: String, torrentId: Long, baseUrl: String): String? {
        val regex = Regex(
            """(?:href|action)\s*=\s*[\"']([^\"']*download\.php\?[^\"']*\bid=$torrentId\b[^\"']*)""",
            RegexOption.IGNORE_CASE
        )
        val url = regex.find(html)?.groupValues?.getOrNull(1) ?: return null
        return absoluteUrl(baseUrl, url)
    }

    /**
     * Rows come from balancedElements in the order they close, so a nested row is visited before
     * the row that encloses it. A row is kept only if it has a details.php link and fits one of
     * the two layouts below.
     */
    fun parseList(html: String, page: Int, baseUrl: String): SiteTorrentPage {
        if (isLoginPage(html)) throw HDSkyAuthRequiredException()
        val categories = parseCategories(html)
        val seen = mutableSetOf<Long>()
        val torrents = balancedElements(html, "tr").mapNotNull { row ->
            val cells = directCells(row)
            // The first cell that holds a details link is taken as the title column.
            val titleIndex = cells.indexOfFirst { detailLinkRegex.containsMatchIn(it) }
            if (titleIndex < 0 || cells.size < 2) return@mapNotNull null
            // Narrows the cell to the inner table that holds the link, so subtitle and promotion
            // parsing see only that part.
            val titleFragment = titleFragment(cells[titleIndex])
            val match = detailLinkRegex.find(titleFragment) ?: return@mapNotNull null
            // Fixed column layout: category, title, ..., time, size, seeders, leechers, completed
            val hdskyStructure = titleIndex == 1 && cells.size >= 9
            // Otherwise a row needs at least four cells, plus either a category link or seven or
            // more cells. For example, a five-cell row with no cat= link is rejected.
            val genericStructure = cells.size >= 4 && (
                cells.any { categoryLinkRegex.containsMatchIn(it) } || cells.size >= 7
            )
            if (!hdskyStructure && !genericStructure) return@mapNotNull null

            // Group 2 of detailLinkRegex is the numeric id. An id that does not fit in a Long
            // drops the row.
            val id = match.groupValues[2].toLongOrNull() ?: return@mapNotNull null
            // add returns false for an id already taken, so the first row seen for an id wins and
            // later ones are dropped.
            if (!seen.add(id)) return@mapNotNull null
            // In the generic layout, when no cell has a category link, the empty cell gives the
            // name "未分类" and categoryId 0.
            val categoryCell = if (hdskyStructure) cells[0] else cells.firstOrNull { categoryLinkRegex.containsMatchIn(it) }.orEmpty()
            val category = categoryLinkRegex.find(categoryCell)
            val categoryName = categoryLabels(categoryCell).joinToString(" / ").ifBlank { "未分类" }
            // The generic layout has no known time column, so the whole row is searched.
            val timeCell = if (hdskyStructure) cells.getOrNull(3).orEmpty() else row
            // Looks in the title attribute first, which can hold the full timestamp, then in the
            // cell's HTML, and finally falls back to the cell's plain text.
            val fullDate = dateRegex.find(attributeValue(timeCell, "title").orEmpty())?.value
                ?: dateRegex.find(timeCell)?.value
                ?: htmlText(timeCell)
            // The generic layout takes the first size-like token in the row, such as "1.5 GiB" or
            // "700MB", or an empty string if there is none.
            val size = if (hdskyStructure) {
                cellText(cells.getOrNull(4), fallback = "未知大小")
            } else {
                sizeRegex.find(row)?.value.orEmpty()
            }
            // The fixed layout reads counts from columns 5 to 7. The generic layout looks for a
            // label followed by digits, so "做种: 1,234" gives 1234.
            val seeders = if (hdskyStructure) parseCellCount(cells.getOrNull(5)) else parseLabeledCount(row, "做种", "seed")
            val leechers = if (hdskyStructure) parseCellCount(cells.getOrNull(6)) else parseLabeledCount(row, "下载", "leech")
            val completed = if (hdskyStructure) parseCellCount(cells.getOrNull(7)) else parseLabeledCount(row, "完成", "completed")
            // Group 3 is the link's inner HTML. A blank title falls back to the id.
            val itemTitle = htmlText(match.groupValues[3]).ifBlank { id.toString() }

            SiteTorrent(
                id = id,
                title = itemTitle,
                subtitle = parseListSubtitle(titleFragment),
                category = categoryName,
                categoryId = category?.groupValues?.getOrNull(2)?.toIntOrNull() ?: 0,
                size = size,
                seeders = seeders,
                leechers = leechers,
                completed = completed,
                published = fullDate,
                promotion = parsePromotion(if (hdskyStructure) titleFragment else row),
                detailUrl = absoluteUrl(baseUrl, match.groupValues[1])
            )
        }
        return SiteTorrentPage(
            items = torrents,
            categories = categories,
            page = page,
            hasNextPage = hasNextPage(html)
        )
    }

    /**
     * The title comes from the first h1, or else the title tag, with bracketed promotion tags
     * removed. It falls back to the raw trimmed text and then to the id. The fields are read from
     * the "基本信息" row text, or from the whole page text when that row is missing.
     */
    fun parseDetail(html: String, torrentId: Long, baseUrl: String): SiteTorrentDetail {
        if (isLoginPage(html)) throw HDSkyAuthRequiredException()
        val rawTitle = tagText(html, "h1").ifBlank { tagText(html, "title") }
        val title = cleanTitle(rawTitle).ifBlank { rawTitle.trim() }.ifBlank { torrentId.toString() }
        val details = detailRows(html)
        val infoText = details["基本信息"].orEmpty().ifBlank { htmlText(html) }
        // Uses the labelled size if present, else the first size token in the info text.
        val size = extractInlineField(infoText, "大小").ifBlank {
            sizeRegex.find(infoText)?.value.orEmpty()
        }
        // Takes the first date-time string anywhere in the page, or an empty string if there is
        // none.
        val uploadedAt = dateRegex.find(html)?.value.orEmpty()
        // Fields follow the order of inlineLabels. Labels with a blank value are left out.
        val fields = inlineLabels.mapNotNull { label ->
            val value = extractInlineField(infoText, label)
            if (value.isBlank()) null else SiteTorrentField(label, value)
        }.toMutableList()
        // The uploader is appended after the inline fields, and only when an element with that
        // class has text.
        firstClassText(html, "Uploader_Name").takeIf { it.isNotBlank() }?.let {
            fields += SiteTorrentField("发布者", it)
        }
        return SiteTorrentDetail(
            torrent = SiteTorrent(
                id = torrentId,
                title = title,
                size = size,
                published = uploadedAt,
                category = extractInlineField(infoText, "类型").ifBlank { "未分类" },
                promotion = parsePromotion(html),
                detailUrl = "$baseUrl/details.php?id=$torrentId&hit=1",
                posterUrl = parsePosterUrl(html, baseUrl)
            ),
            subtitle = details["副标题"].orEmpty().ifBlank {
                // Fallback: the page text between the "副标题" and "基本信息" labels.
                extractBetween(htmlText(html), "副标题", "基本信息")
            },
            description = parseDescription(html),
            fields = fields,
            downloadFileName = "${safeFileName(title)}.torrent"
        )
    }

    /**
     * Lists every category link on the page in order of first appearance. Only the first name per
     * id is kept, and links with no image label and no text are skipped.
     */
    private fun parseCategories(html: String): List<SiteResourceCategory> {
        val unique = mutableSetOf<Int>()
        return categoryLinkRegex.findAll(html).mapNotNull { match ->
            val id = match.groupValues[2].toIntOrNull() ?: return@mapNotNull null
            val name = linkLabel(match.groupValues[3])
            if (name.isBlank() || !unique.add(id)) null
            else SiteResourceCategory(id, name)
        }.toList()
    }

    /**
     * True when any anchor's visible text contains "下一页". Every anchor in the page is scanned.
     */
    private fun hasNextPage(html: String): Boolean {
        return Regex("""<a\b[^>]*>([\s\S]*?)</a>""", RegexOption.IGNORE_CASE).findAll(html)
            .any { htmlText(it.groupValues[1]).contains("下一页") }
    }

    /**
     * Joins image alt/title labels with the link text, then trims them and drops blanks and
     * duplicates. An image alt "Movie" plus link text "Movie" gives ["Movie"]. The caller joins
     * the result with " / ".
     */
    private fun categoryLabels(cell: String): List<String> {
        val imageLabels = imageLabels(cell)
        val textLabel = categoryLinkRegex.find(cell)?.groupValues?.getOrNull(3)?.let { htmlText(it) }.orEmpty()
        return (imageLabels + textLabel)
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
    }

    /**
     * Prefers the first image label over the element's text.
     */
    internal fun linkLabel(innerHtml: String): String {
        return imageLabels(innerHtml).firstOrNull() ?: htmlText(innerHtml)
    }

    /**
     * For each img, takes the first alt or title value in the tag, whichever comes first. These
     * become text, and blanks and duplicates are removed.
     */
    private fun imageLabels(value: String): List<String> {
        return Regex("""<img\b[^>]*>""", RegexOption.IGNORE_CASE).findAll(value).mapNotNull { image ->
            Regex("""\b(?:alt|title)\s*=\s*["']([^"']*)["']""", RegexOption.IGNORE_CASE)
                .find(image.value)?.groupValues?.getOrNull(1)
        }.map(::htmlText).filter { it.isNotBlank() }.distinct().toList()
    }

    /**
     * Keeps only rows whose first cell text is one of these labels or empty. toMap keeps the last
     * value per key, so a later row with the same label replaces an earlier one.
     */
    private fun detailRows(html: String): Map<String, String> {
        return balancedElements(html, "tr").mapNotNull { row ->
            val cells = directCells(row)
            if (cells.size < 2) return@mapNotNull null
            val label = htmlText(cells[0]).trim()
            if (label !in setOf("副标题", "基本信息", "")) return@mapNotNull null
            label to htmlText(cells[1])
        }.toMap()
    }

    /**
     * The non-greedy match stops at the first closing div after the kdescr opening, so a nested
     * div cuts the text short. The result is capped at DESCRIPTION_MAX_LENGTH.
     */
    private fun parseDescription(html: String): String {
        val direct = Regex("""<div\b[^>]*\bid\s*=\s*["']kdescr["'][^>]*>([\s\S]*?)</div>""", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.getOrNull(1)?.let { htmlText(it) }.orEmpty()
        if (direct.isNotBlank()) return direct.take(DESCRIPTION_MAX_LENGTH)

        val heading = htmlText(balancedElements(html, "div").firstOrNull { div ->
            Regex("", RegexOption.IGNORE_CASE).containsMatchIn(div)
        }.orEmpty())
        val afterHeading = Regex(
            "",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        ).find(heading)?.groupValues?.getOrNull(1).orEmpty().trim()
        return afterHeading.take(DESCRIPTION_MAX_LENGTH)
    }

    /**
     * Scans from the kdescr opening tag to the next closing div, capped at 250,000 characters, for
     * images with a src. An empty string means there is no kdescr div or no such image.
     */
    private fun parsePosterUrl(html: String, baseUrl: String): String {
        val kdescr = Regex("""<div\b[^>]*\bid\s*=\s*[\"']kdescr[\"'][^>]*>""", RegexOption.IGNORE_CASE)
            .find(html) ?: return ""
        val start = kdescr.range.last + 1
        // If no closing div follows, or one sits right at start, the scan runs to the end of the
        // page.
        val end = html.indexOf("</div>", start, ignoreCase = true).takeIf { it > start } ?: html.length
        return Regex("""<img\b[^>]*>""", RegexOption.IGNORE_CASE)
            .findAll(html.substring(start, minOf(end, start + 250_000)))
            .mapNotNull { image ->
                val source = attributeValue(image.value, "src") ?: return@mapNotNull null
                val attribute = attributeValue(image.value, "alt")
                // Lower value means a more likely poster image
                val priority = when {
                    // sortedBy is stable, so within the best priority the first image in document
                    // order wins.
                    attribute.equals("image", ignoreCase = true) -> 0
                    source.contains("trans.gif", ignoreCase = true) -> 2
                    else -> 1
                }
                priority to absoluteUrl(baseUrl, source)
            }
            .sortedBy { it.first }
            .firstOrNull()
            ?.second
            .orEmpty()
    }

    /**
     * Returns the text after the first start label, up to the next end label or the end of the
     * text, trimmed and capped at 800 characters. For example, "副标题：Foo 基本信息" gives "Foo".
     */
    private fun extractBetween(text: String, start: String, end: String): String {
        val from = text.indexOf(start).takeIf { it >= 0 } ?: return ""
        val to = text.indexOf(end, from + start.length).takeIf { it >= 0 } ?: text.length
        return text.substring(from + start.length, to).trim().trim(*charArrayOf(':', '：')).take(800)
    }

    /**
     * Lazily captures the value after "label:" (ASCII or full-width colon), stopping before the
     * next known inline label with a colon, or at the end of the text. For example, "大小: 1.5 GB
     * 类型: Movie" with 大小 gives "1.5 GB".
     */
    private fun extractInlineField(text: String, label: String): String {
        if (text.isBlank()) return ""
        val labels = inlineLabels.joinToString("|") { Regex.escape(it) }
        val pattern = Regex("${Regex.escape(label)}\\s*[:：]\\s*(.*?)\\s*(?=(?:$labels)\\s*[:：]|$)", RegexOption.IGNORE_CASE)
        return pattern.find(text)?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }

    /**
     * Finds the first element whose class attribute contains className as a whole word, and
     * returns its text up to the next closing tag of any name.
     */
    private fun firstClassText(html: String, className: String): String {
        return Regex("""<[^>]*class\s*=\s*["'][^"']*\b""" + Regex.escape(className) + """\b[^>]*>([\s\S]*?)</""", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.getOrNull(1)?.let { htmlText(it) }.orEmpty()
    }

    /**
     * Returns the text of the first element with this tag, up to its first matching closing tag.
     */
    private fun tagText(html: String, tag: String): String {
        return Regex("<$tag\\b[^>]*>([\\s\\S]*?)</$tag>", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.getOrNull(1)?.let { htmlText(it) }.orEmpty()
    }

    /**
     * Reads the first run of digits and commas, so "1,024" gives 1024. It returns 0 when there are
     * no digits or the value overflows Int.
     */
    private fun parseCellCount(cell: String?): Int {
        return htmlText(cell.orEmpty()).let { text ->
            Regex("""\d[\d,]*""").find(text)?.value?.replace(",", "")?.toIntOrNull()
        } ?: 0
    }

    /**
     * Looks only after the first "<br" in the title fragment, and returns an empty string when
     * there is none. It returns the first span text that is not blank and has no "optiontag" in
     * its attributes.
     */
    private fun parseListSubtitle(titleFragment: String): String {
        val remainder = titleFragment.substringAfter("<br", "")
        return Regex("""<span\b([^>]*)>([\s\S]*?)</span>""", RegexOption.IGNORE_CASE)
            .findAll(remainder)
            .mapNotNull { match ->
                if (match.groupValues[1].contains("optiontag", ignoreCase = true)) return@mapNotNull null
                htmlText(match.groupValues[2])
                    .replace(Regex("""\s+"""), " ")
                    .replace(Regex(""), "")
                    .trim()
                    .takeIf { it.isNotBlank() }
            }
            .firstOrNull()
            .orEmpty()
    }

    /**
     * Tries the labels in the given order on the plain text, and the first one followed by digits
     * wins. The colon is optional, and 0 means no label matched.
     */
    private fun parseLabeledCount(text: String, vararg labels: String): Int {
        val plain = htmlText(text)
        labels.forEach { label ->
            val value = Regex(Regex.escape(label) + """\s*[:：]?\s*(\d[\d,]*)""", RegexOption.IGNORE_CASE)
                .find(plain)?.groupValues?.getOrNull(1)?.replace(",", "")?.toIntOrNull()
            if (value != null) return value
        }
        return 0
    }

    private fun cellText(cell: String?, fallback: String): String {
        return htmlText(cell.orEmpty()).ifBlank { fallback }
    }

    /**
     * Removes bracketed promotion markers such as "[免费]", "[2x免费]" or "[50%]", then collapses
     * whitespace.
     */
    private fun cleanTitle(value: String): String {
        return value
            .replace(Regex("""\s*\[(?:免费|free|优惠[^\]]*|2x[^\]]*|50%[^\]]*|30%[^\]]*)]""", RegexOption.IGNORE_CASE), "")
            .replace(Regex("""\s+"""), " ")
            .trim()
    }

    /**
     * balancedElements yields inner tables first, so the innermost table that holds the link is
     * chosen. The whole cell is the fallback.
     */
    private fun titleFragment(cell: String): String {
        return balancedElements(cell, "table").firstOrNull { detailLinkRegex.containsMatchIn(it) } ?: cell
    }

    /**
     * Gathers promotion markers from img class/alt/title attributes, from image labels and from
     * literal bracket or percent text. It removes duplicates in first-seen order and joins them
     * with no separator, for example "免费2X".
     */
    private fun parsePromotion(value: String): String {
        val result = mutableListOf<String>()
        Regex("""<img\b[^>]*>""", RegexOption.IGNORE_CASE).findAll(value).forEach { image ->
            val attrs = listOf(
                attributeValue(image.value, "class"),
                attributeValue(image.value, "alt"),
                attributeValue(image.value, "title")
            ).filterNotNull().joinToString(" ")
            // Only the first matching branch counts for each image. An image whose attributes
            // mention both free and 2x adds only "免费".
            when {
                attrs.contains("free", ignoreCase = true) || attrs.contains("免费") -> result += "免费"
                attrs.contains("2x", ignoreCase = true) -> result += "2X"
                attrs.contains("50", ignoreCase = true) -> result += "50%"
                attrs.contains("30", ignoreCase = true) -> result += "30%"
            }
        }
        imageLabels(value).forEach { label ->
            when {
                label.equals("free", ignoreCase = true) || label.contains("免费") -> result += "免费"
                label.equals("2X", ignoreCase = true) -> result += "2X"
                label.contains("50") -> result += "50%"
                label.contains("30") -> result += "30%"
            }
        }
        if (value.contains("[免费]", ignoreCase = true) || Regex("""\[\s*free\s*]""", RegexOption.IGNORE_CASE).containsMatchIn(value)) {
            result += "免费"
        }
        if (value.contains("[2X", ignoreCase = true)) result += "2X"
        if (value.contains("50%")) result += "50%"
        if (value.contains("30%")) result += "30%"
        if (value.contains("")) result += ""
        return result.distinct().joinToString("")
    }

    /**
     * Pushes the start offset of each opening target tag and pops the most recent one at each
     * closing tag. This makes nested elements come out before their parents. Openings that never
     * close are dropped, stray closings are ignored, and self-closing tags are skipped. Names are
     * compared case-insensitively.
     */
    private fun balancedElements(html: String, targetTag: String): List<String> {
        val result = mutableListOf<String>()
        val stack = ArrayDeque<Int>()
        tagRegex.findAll(html).forEach { match ->
            val tag = match.value
            val name = tagNameRegex.find(tag)?.groupValues?.getOrNull(1)?.lowercase() ?: return@forEach
            if (name != targetTag.lowercase()) return@forEach
            val closing = tag.startsWith("</")
            val selfClosing = tag.trimEnd().endsWith("/>")
            when {
                !closing && !selfClosing -> stack.addLast(match.range.first)
                closing && stack.isNotEmpty() -> {
                    val start = stack.removeLast()
                    result += html.substring(start, match.range.last + 1)
                }
            }
        }
        return result
    }

    /**
     * Drops the row's own opening tag and closing </tr, then counts td depth so cells of nested
     * tables stay inside their outer cell. For example,
     * <tr><td>a<table><tr><td>b</td></tr></table></td><td>c</td></tr> gives two cells. Only td
     * tags are counted.
     */
    private fun directCells(row: String): List<String> {
        val open = row.indexOf('>')
        if (open < 0) return emptyList()
        // With no </tr after the opening tag, the rest of the string is used.
        val close = row.lastIndexOf("</tr", ignoreCase = true).takeIf { it > open } ?: row.length
        val content = row.substring(open + 1, close)
        val result = mutableListOf<String>()
        var depth = 0
        var start = -1
        tagRegex.findAll(content).forEach { match ->
            val tag = match.value
            val name = tagNameRegex.find(tag)?.groupValues?.getOrNull(1)?.lowercase() ?: return@forEach
            if (name != "td") return@forEach
            if (tag.startsWith("</")) {
                if (depth > 0) {
                    depth -= 1
                    if (depth == 0 && start >= 0) {
                        result += content.substring(start, match.range.last + 1)
                        start = -1
                    }
                }
            } else {
                if (depth == 0) start = match.range.first
                depth += 1
            }
        }
        return result
    }

    /**
     * name goes into the pattern unescaped. Returns the first quoted value with entities decoded,
     * or null when the attribute is absent.
     */
    internal fun attributeValue(tag: String, name: String): String? {
        return Regex("""\b$name\s*=\s*["']([^"']*)["']""", RegexOption.IGNORE_CASE)
            .find(tag)?.groupValues?.getOrNull(1)?.let { decodeEntities(it) }
    }

    /**
     * Decodes entities first, so &amp; in query strings becomes &. A relative value loses its
     * leading slashes and is joined to baseUrl with one slash, so "/download.php?id=1" becomes
     * baseUrl + "/download.php?id=1".
     */
    internal fun absoluteUrl(baseUrl: String, raw: String): String {
        val decoded = decodeEntities(raw)
        return if (decoded.startsWith("http://", ignoreCase = true) || decoded.startsWith("https://", ignoreCase = true)) {
            decoded.replaceFirst("", "", ignoreCase = true)
        } else {
            "$baseUrl/${decoded.trimStart(*charArrayOf('/'))}"
        }
    }

    /**
     * Tags become spaces rather than nothing, so text from adjacent cells stays apart. Entities
     * are decoded last, so a decoded "<" is not removed as a tag.
     */
    fun htmlText(value: String): String {
        return value.replace(Regex("""<!--[\s\S]*?-->"""), " ")
            .replace(Regex("""<script[\s\S]*?</script>""", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("""<style[\s\S]*?</style>""", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("""<[^>]*>"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .let(::decodeEntities)
    }

    /**
     * Named entities are replaced first, then numeric ones in decimal or hex. Digits that do not
     * parse, such as "&#12a;", leave the entity unchanged.
     */
    private fun decodeEntities(value: String): String {
        return value
            .replace("&nbsp;", " ", ignoreCase = true)
            .replace("&amp;", "&", ignoreCase = true)
            .replace("&quot;", "\"", ignoreCase = true)
            .replace("&#039;", "'", ignoreCase = true)
            .replace("&apos;", "'", ignoreCase = true)
            .replace("&lt;", "<", ignoreCase = true)
            .replace("&gt;", ">", ignoreCase = true)
            .replace(Regex("""&#([xX]?[0-9a-fA-F]+);""")) { match ->
                val raw = match.groupValues[1]
                val code = raw.removePrefix("x").removePrefix("X")
                    .toIntOrNull(if (raw.startsWith("x", ignoreCase = true)) 16 else 10)
                code?.let { String(Character.toChars(it)) } ?: match.value
            }
    }

    /**
     * Both conditions must hold. A page that only links to login.php, with no login form markers,
     * is not treated as a login page.
     */
    fun isLoginPage(html: String): Boolean {
        return html.contains("login.php", ignoreCase = true) && (
            html.contains("takelogin.php") ||
                html.contains("name=\"password\"") ||
                html.contains("type=\"password\"")
            )
    }

    /**
     * Replaces runs of characters that file names cannot contain with "_". The name is trimmed and
     * cut to 100 characters, and "torrent" is used when it is blank.
     */
    private fun safeFileName(value: String): String {
        return value.replace(Regex("""[\\/:*?"<>|]+"""), "_").trim().take(100).ifBlank { "torrent" }
    }

    /**
     * Group 1 is the href, group 2 the numeric id and group 3 the link's inner HTML.
     */
    private val detailLinkRegex = Regex(
        """<a\b[^>]*?\bhref\s*=\s*["']([^"']*details\.php\?[^"']*?\bid=(\d+)[^"']*)["'][^>]*>([\s\S]*?)</a>""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Accepts cat= after ?, & or an encoded &amp;. The groups are laid out as in detailLinkRegex.
     */
    private val categoryLinkRegex = Regex(
        """<a\b[^>]*?\bhref\s*=\s*["']([^"']*[?&](?:amp;)?cat=(\d+)[^"']*)["'][^>]*>([\s\S]*?)</a>""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Matches sizes such as "700 MB" or "1.5GiB".
     */
    private val sizeRegex = Regex("""\d+(?:\.\d+)?\s*[KMGTP]i?B\b""", RegexOption.IGNORE_CASE)
    /**
     * Matches "yyyy-MM-dd HH:mm" with optional seconds and a single space between date and time.
     */
    private val dateRegex = Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}(?::\d{2})?""")
    /**
     * Comments and doctype are not matched, since a name must start with a letter.
     */
    private val tagRegex = Regex("""</?[A-Za-z][^>]*>""")
    private val tagNameRegex = Regex("""^</?([A-Za-z][A-Za-z0-9]*)""")
    /**
     * These labels also act as stop words in extractInlineField and set the order of detail
     * fields.
     */
    private val inlineLabels = listOf("大小", "类型", "媒介", "编码", "音频编码", "分辨率", "制作组")
    private const val DESCRIPTION_MAX_LENGTH = 1_200
}
