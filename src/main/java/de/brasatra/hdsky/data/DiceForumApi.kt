/*
 * Loads dice game state, submits batches of bets and starts or controls an auto-bet run over the
 * portal HTTP client, turning the server's JSON into model objects. Each public call goes through
 * PortalApi get or post, and the response passes through lenient parsers that fill in defaults and
 * drop entries whose kind is not recognised. A bet submission carries a random request key, and if
 * its POST throws an IOException, awaitBetRequest polls the status endpoint with that key. The
 * parsers share parseKind and parseBets, so changing the accepted kind strings affects overview,
 * round, auto-bet and batch results alike.
 */
package de.brasatra.hdsky.data

import android.content.Context
import de.brasatra.hdsky.model.DiceAutoBetState
import de.brasatra.hdsky.model.DiceBatchBetResponse
import de.brasatra.hdsky.model.DiceBetKind
import de.brasatra.hdsky.model.DiceBetLine
import de.brasatra.hdsky.model.DiceBetLineStatus
import de.brasatra.hdsky.model.DiceBetResult
import de.brasatra.hdsky.model.DiceCurrentRound
import de.brasatra.hdsky.model.DiceForumOverview
import de.brasatra.hdsky.model.DiceMyBet
import de.brasatra.hdsky.model.DiceRoundRecord
import de.brasatra.hdsky.model.DiceStatistics
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

class DiceForumApi(context: Context) {
    /**
     * Taking the application context keeps this object from holding on to whatever narrower
     * Context the caller passed in.
     */
    private val portalApi = PortalApi(context.applicationContext)

    suspend fun loadOverview(): DiceForumOverview {
        return parseOverview(portalApi.get("/api/portal/dice/overview"))
    }

    suspend fun submitBets(lines: List<DiceBetLine>): DiceBatchBetResponse {
        // The key is a fresh random UUID with its dashes removed, created on every call, and it is
        // the same value awaitBetRequest later polls with.
        val requestKey = "android_dice_${UUID.randomUUID().toString().replace("-", "")}"
        val body = JSONObject()
            .put("requestKey", requestKey)
            .put(
                "bets",
                JSONArray().apply {
                    // Lines are sent in list order as kind label plus amount; nothing here rejects
                    // an empty list or a non-positive amount.
                    lines.forEach { line ->
                        put(JSONObject().put("kind", line.kind.label).put("amount", line.amount))
                    }
                },
            )
        // An IOException switches to polling by requestKey instead of failing the call; any other
        // exception type from post reaches the caller unchanged.
        val payload = try {
            portalApi.post("/api/portal/dice/bets", body)
        } catch (error: IOException) {
            // The request may still have reached the server; poll its status by key.
            return awaitBetRequest(requestKey)
        }
        // A response without a "result" object still parses, giving topicId 0, no lines and the
        // default message.
        return parseBatch(payload.optJSONObject("result") ?: JSONObject())
    }

    suspend fun startAutoBet(
        lines: List<DiceBetLine>,
        totalRounds: Int,
        pauseKinds: Set<DiceBetKind>,
    ): DiceAutoBetState {
        // The bets are encoded the same way as in submitBets, but there is no request key here, so
        // a failed POST simply propagates.
        val body = JSONObject()
            .put("action", "start")
            .put("totalRounds", totalRounds)
            .put(
                "bets",
                JSONArray().apply {
                    lines.forEach { line ->
                        put(JSONObject().put("kind", line.kind.label).put("amount", line.amount))
                    }
                },
            )
            .put("pauseKinds", JSONArray(pauseKinds.map { it.label }))
        val payload = portalApi.post("/api/portal/dice/auto-bet", body)
        return parseAutoBet(payload.optJSONObject("autoBet") ?: JSONObject())
    }

    /**
     * The action string is passed through unchecked, and the returned state comes from the
     * response's "autoBet" object.
     */
    suspend fun controlAutoBet(action: String): DiceAutoBetState {
        val payload = portalApi.post(
            "/api/portal/dice/auto-bet",
            JSONObject().put("action", action),
        )
        return parseAutoBet(payload.optJSONObject("autoBet") ?: JSONObject())
    }

    private suspend fun awaitBetRequest(requestKey: String): DiceBatchBetResponse {
        // There are at most 40 attempts with a 1.5 s wait before each, so the loop waits about 60
        // seconds in total before giving up.
        repeat(40) {
            delay(1_500)
            try {
                val payload = portalApi.getDiceBetStatus(requestKey)
                // Any other status, including a missing one, falls through and the loop polls
                // again.
                when (payload.optString("status")) {
                    "completed" -> {
                        return parseBatch(payload.optJSONObject("result") ?: JSONObject())
                    }
                    "failed" -> {
                        // The server's error, statusCode and code are used when present; otherwise
                        // they default to 409 and "dice_request_failed".
                        throw PortalApiException(
                            payload.optString("error", "下注请求失败"),
                            payload.optInt("statusCode", 409),
                            payload.optString("code", "dice_request_failed"),
                        )
                    }
                }
            } catch (error: PortalApiException) {
                // Only the not-found code is swallowed so polling continues. Every other
                // PortalApiException escapes at once, including the one thrown just above for
                // "failed", unless the server gave that one the not-found code as well.
                if (error.code != "dice_request_not_found") throw error
            }
        }
        // When all 40 attempts pass without a completed or failed status, the caller gets a 504
        // and does not learn whether the bets went through.
        throw PortalApiException("提交请求超时，正在确认论坛回复；请刷新当前下注主题", 504, "dice_request_timeout")
    }

    private fun parseOverview(root: JSONObject): DiceForumOverview {
        val cookie = root.optJSONObject("cookie") ?: JSONObject()
        val records = root.optJSONArray("records") ?: JSONArray()
        val fullRecords = buildList {
            for (index in 0 until records.length()) {
                // A record is skipped if it is not an object or if its result is not a recognised
                // kind.
                val item = records.optJSONObject(index) ?: continue
                val result = parseKind(item.optString("result")) ?: continue
                add(
                    DiceRoundRecord(
                        topicId = item.optLong("topicId"),
                        title = item.optString("title", "掷骰子记录"),
                        result = result,
                        dice = item.optString("dice"),
                        at = item.optString("at"),
                        myBets = parseBets(item.optJSONArray("myBets")),
                        profitLoss = item.optLongOrNull("profitLoss"),
                    ),
                )
            }
        }
        val statistics = root.optJSONObject("statistics") ?: JSONObject()
        val missingObject = statistics.optJSONObject("missingStreaks") ?: JSONObject()
        // Every DiceBetKind gets an entry, so the map is never missing a kind; a streak that is
        // absent or negative, such as -2, becomes 0.
        val missingStreaks = DiceBetKind.entries.associateWith { kind ->
            missingObject.optInt(kind.label, 0).coerceAtLeast(0)
        }
        val exactObject = statistics.optJSONObject("exactKinds") ?: JSONObject()
        // Any kind without a boolean in "exactKinds" is reported as false.
        val exactKinds = DiceBetKind.entries.associateWith { kind ->
            exactObject.optBoolean(kind.label, false)
        }
        // Only the first 10 records are kept, but historyCount falls back to the count before
        // trimming, so it can exceed the list size.
        return DiceForumOverview(
            cookieConfigured = cookie.optBoolean("configured", false),
            cookieStatus = cookie.optString("status", "NOT_CONFIGURED"),
            records = fullRecords.take(10),
            statistics = DiceStatistics(
                missingStreaks = missingStreaks,
                exactKinds = exactKinds,
                historyCount = statistics.optInt("historyCount", fullRecords.size),
                historyComplete = statistics.optBoolean("historyComplete", false),
            ),
            currentRound = root.optJSONObject("currentRound")?.let(::parseCurrentRound),
            siteMagic = root.optDoubleOrNull("magic"),
            autoBet = parseAutoBet(root.optJSONObject("autoBet") ?: JSONObject()),
        )
    }

    private fun parseAutoBet(json: JSONObject): DiceAutoBetState {
        val bets = json.optJSONArray("bets") ?: JSONArray()
        // Bets with unrecognised kinds or with amounts that are missing, zero or negative are
        // dropped, so every configured line has a positive amount.
        val configuredBets = buildList {
            for (index in 0 until bets.length()) {
                val item = bets.optJSONObject(index) ?: continue
                val kind = parseKind(item.optString("kind")) ?: continue
                val amount = item.optLong("amount").coerceAtLeast(0L)
                if (amount > 0L) add(DiceBetLine(kind, amount))
            }
        }
        val pauseArray = json.optJSONArray("pauseKinds") ?: JSONArray()
        // A set is used, so repeated pause kinds collapse into one, and unknown labels are
        // ignored.
        val pauseKinds = buildSet {
            for (index in 0 until pauseArray.length()) {
                parseKind(pauseArray.optString(index))?.let(::add)
            }
        }
        return DiceAutoBetState(
            status = json.optString("status", "IDLE"),
            runId = json.optString("runId"),
            totalRounds = json.optInt("totalRounds", 0).coerceAtLeast(0),
            completedRounds = json.optInt("completedRounds", 0).coerceAtLeast(0),
            pauseKinds = pauseKinds,
            bets = configuredBets,
            currentTopicId = json.optLong("currentTopicId", 0L),
            lastResult = parseKind(json.optString("lastResult")),
            message = json.optString("message"),
            startedAtMs = json.optLong("startedAtMs", 0L),
            updatedAtMs = json.optLong("updatedAtMs", 0L),
        )
    }

    private fun parseCurrentRound(json: JSONObject): DiceCurrentRound {
        return DiceCurrentRound(
            topicId = json.optLong("topicId"),
            title = json.optString("title", "当前掷骰子主题"),
            canBet = json.optBoolean("canBet", false),
            result = parseKind(json.optString("result")),
            myBets = parseBets(json.optJSONArray("myBets")),
        )
    }

    /**
     * A null array counts as empty. For example,
     * [{"kind":"big","amount":0},{"kind":"small","amount":50}] yields only SMALL 50.
     */
    private fun parseBets(json: JSONArray?): List<DiceMyBet> {
        val array = json ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val kind = parseKind(item.optString("kind")) ?: continue
                val amount = item.optLong("amount").coerceAtLeast(0L)
                if (amount > 0L) add(DiceMyBet(kind, amount))
            }
        }
    }

    /**
     * Unlike parseBets, a line with a zero or missing amount is kept, with its amount clamped to
     * 0, so the results follow the server's lines except those with unknown kinds.
     */
    private fun parseBatch(json: JSONObject): DiceBatchBetResponse {
        val lines = json.optJSONArray("lines") ?: JSONArray()
        val results = buildList {
            for (index in 0 until lines.length()) {
                val item = lines.optJSONObject(index) ?: continue
                val kind = parseKind(item.optString("kind")) ?: continue
                add(
                    DiceBetResult(
                        line = DiceBetLine(kind, item.optLong("amount").coerceAtLeast(0L)),
                        status = runCatching {
                            // valueOf is case-sensitive, so a status such as "success", a missing
                            // status or any non-constant name all become FAILED.
                            DiceBetLineStatus.valueOf(item.optString("status", "FAILED"))
                        }.getOrDefault(DiceBetLineStatus.FAILED),
                        message = item.optString("message", "未返回下注结果"),
                    ),
                )
            }
        }
        return DiceBatchBetResponse(
            topicId = json.optLong("topicId"),
            topicTitle = json.optString("topicTitle", "当前掷骰子主题"),
            lines = results,
            successCount = json.optInt("successCount", results.count { it.status == DiceBetLineStatus.SUCCESS }),
            skippedCount = json.optInt("skippedCount", results.count { it.status == DiceBetLineStatus.SKIPPED }),
            stopped = json.optBoolean("stopped", false),
            message = json.optString("message", "下注请求已完成"),
        )
    }

    /**
     * Input is trimmed and lowercased before matching, so " Big " maps to BIG; Chinese and English
     * names are both accepted, and anything else returns null.
     */
    private fun parseKind(value: String): DiceBetKind? = when (value.trim().lowercase()) {
        "大", "big" -> DiceBetKind.BIG
        "小", "small" -> DiceBetKind.SMALL
        "豹子", "triple" -> DiceBetKind.TRIPLE
        "顺子", "straight" -> DiceBetKind.STRAIGHT
        else -> null
    }

    /**
     * This returns null for an absent or JSON-null field so callers can tell it apart from a real
     * 0, which plain optLong would also return.
     */
    private fun JSONObject.optLongOrNull(name: String): Long? = if (has(name) && !isNull(name)) optLong(name) else null

    private fun JSONObject.optDoubleOrNull(name: String): Double? {
        if (!has(name) || isNull(name)) return null
        return optDouble(name).takeIf { it.isFinite() }
    }
}
