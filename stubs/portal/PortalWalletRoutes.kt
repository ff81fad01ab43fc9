/*
 * Portal stand-in (see PortalStub.kt): the wallet's exchanges (site magic <-> silver, one for one),
 * transfers to another UID (preview, then confirm) and the ledger with its filters and paging.
 */
package stubs.portal

import org.json.JSONArray
import org.json.JSONObject

private val LEDGER_SOURCES = linkedMapOf(
    "checkin" to "每日签到", "exchange" to "兑换", "transfer" to "转赠", "game" to "游戏", "chat" to "聊天掉落", "emby" to "观影掉落",
)

private class PendingTransfer(val from: PortalUser, val to: PortalUser, val amount: Long, val expiresAt: Long)

fun PortalStub.walletRoutes() {
    val transfers = HashMap<String, PendingTransfer>()
    val done = HashMap<String, JSONObject>()

    fun PortalRequest.once(reply: () -> JSONObject): JSONObject =
        body.optString("requestKey").takeIf { it.isNotBlank() }?.let { key -> done.getOrPut("${user.uid}/$key", reply) } ?: reply()

    route("POST", "/api/portal/exchanges") {
        once {
            val direction = body.optString("direction")
            val amount = body.optLong("amount")
            if (direction != "yin" && direction != "mo") throw PortalError(400, "未知的兑换方向", "invalid_direction")
            if (amount <= 0) throw PortalError(400, "请输入有效的兑换数量", "invalid_amount")
            val magic = user.magic ?: throw PortalError(409, "站内魔力暂不可用", "magic_unavailable")
            if (direction == "yin" && magic < amount) throw PortalError(409, "站内魔力不足", "insufficient_magic")
            if (direction == "mo" && user.balance < amount) throw PortalError(409, "银元余额不足", "insufficient_balance")
            user.magic = if (direction == "yin") magic - amount else magic + amount
            user.addLedger(if (direction == "yin") "魔力兑换银元" else "银元兑换魔力", if (direction == "yin") amount else -amount, "exchange")
            user.exchanges += JSONObject().put("direction", direction).put("amount", amount).put("status", "completed").put("updatedAtMs", now())
            withProfile().put("result", JSONObject().put("text", "已兑换 $amount ${if (direction == "yin") "银元" else "魔力"}"))
        }
    }

    route("POST", "/api/portal/transfers/preview") {
        val recipient = userOf(body.optString("hdskyUid")) ?: throw PortalError(404, "未找到该 UID 的用户", "user_not_found")
        val amount = body.optLong("amount")
        if (recipient === user) throw PortalError(400, "不能转赠给自己", "self_transfer")
        if (amount <= 0) throw PortalError(400, "请输入有效的转赠数量", "invalid_amount")
        if (user.balance < amount) throw PortalError(409, "银元余额不足", "insufficient_balance")
        val token = token()
        transfers[token] = PendingTransfer(user, recipient, amount, now() + 5 * 60_000)
        JSONObject().put("preview", JSONObject().put("amount", amount).put("balanceAfter", user.balance - amount).put("confirmationToken", token)
            .put("recipient", JSONObject().put("displayName", recipient.displayName).put("hdskyUid", recipient.uid)))
    }

    route("POST", "/api/portal/transfers") {
        once {
            val pending = transfers.remove(body.optString("confirmationToken"))?.takeIf { it.from === user && it.expiresAt >= now() }
                ?: throw PortalError(409, "转赠确认已失效，请重新预览", "transfer_expired")
            if (user.balance < pending.amount) throw PortalError(409, "银元余额不足", "insufficient_balance")
            user.addLedger("转赠给 ${pending.to.displayName}", -pending.amount, "transfer")
            pending.to.addLedger("来自 ${user.displayName} 的转赠", pending.amount, "transfer")
            withProfile().put("result", JSONObject().put("amount", pending.amount)
                .put("recipient", JSONObject().put("displayName", pending.to.displayName).put("hdskyUid", pending.to.uid)))
        }
    }

    route("GET", "/api/portal/wallet/ledger") {
        val source = query["source"].orEmpty()
        val direction = query["direction"].orEmpty()
        val start = query["startDate"].orEmpty()
        val end = query["endDate"].orEmpty()
        val cursor = query["cursor"]?.toLongOrNull() ?: Long.MAX_VALUE
        val limit = (query["limit"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val matching = user.ledger.reversed().filter { row ->
            val date = dateOf(row.getLong("createdAtMs"))
            (source.isEmpty() || row.getString("source") == source) &&
                (direction.isEmpty() || (row.getLong("amount") > 0) == (direction == "gain")) &&
                (start.isEmpty() || date >= start) && (end.isEmpty() || date <= end)
        }
        val page = matching.filter { it.getLong("id") < cursor }.take(limit)
        val more = matching.count { it.getLong("id") < cursor } > page.size
        JSONObject().put("rows", JSONArray(page.map { JSONObject(it.toString()).put("sourceLabel", LEDGER_SOURCES[it.getString("source")]) }))
            .put("total", matching.size).put("nextCursor", if (more) page.last().getLong("id") else JSONObject.NULL)
            .put("sources", JSONArray(LEDGER_SOURCES.map { (key, label) -> JSONObject().put("key", key).put("label", label) }))
    }
}
